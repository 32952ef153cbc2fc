/*
 * Checks that an exception handed to ACRA's error reporter leads the application to start ACRA's
 * CrashReportDialog.
 */
package lt.vu.mif.av;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: ACRA is set up once per class loader, for the first application there
@Config(instrumentedPackages = "lt.vu.mif.av.application")
public class CrashDialogTest {

    @Test
    public void aCrashOpensAcrasDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The exception is reported, not thrown, so the test thread keeps running.
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"));
        // A one-element array lets the lambda keep the Intent it took, since each
        // getNextStartedActivity call takes that Intent off the queue.
        Intent[] started = new Intent[1];
        Launch.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CrashReportDialog.class.getName(), started[0].getComponent().getClassName());
    }
}
