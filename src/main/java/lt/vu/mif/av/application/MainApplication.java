/*
 * Starts crash reporting once when the process starts; the annotation configures a dialog with the
 * launcher icon and crash title and text that is shown before a report is sent.
 */
package lt.vu.mif.av.application;

import android.app.Application;

import lt.vu.mif.av.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example",
 mode = ReportingInteractionMode.DIALOG,
 resDialogIcon = R.drawable.ic_launcher,
   resDialogText = R.string.crashText,
   resDialogTitle = R.string.crashTitle)
public class MainApplication extends Application {

   @Override
   public void onCreate() {
      super.onCreate();
      // Runs in Application.onCreate, before any activity is created, so crashes in later app code
      // are covered.
      ACRA.init(this);
   }
}
