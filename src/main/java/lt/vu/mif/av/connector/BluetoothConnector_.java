/*
 * Subclass that wires up BluetoothConnector: it fills in context and notificationManager from a
 * Context and reroutes the threaded methods. Each @Background method is overridden to run the
 * parent body through BackgroundExecutor, and each @UiThread method posts the parent body to a
 * Handler, so callers return at once. Every wrapper catches RuntimeException and only logs it, so
 * a failure inside a worker ends that worker without reaching the caller.
 */
package lt.vu.mif.av.connector;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import lt.vu.mif.av.activity.MainActivity;

public final class BluetoothConnector_
    extends BluetoothConnector
{

    private Context context_;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so getInstance_
     * must run on a thread with a Looper, such as the main thread, for posted toasts and status
     * updates to run there.
     */
    private Handler handler_ = new Handler();

    private BluetoothConnector_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public View findViewById(int id) {
        // Casts context_ to Activity, so this throws ClassCastException when the connector was
        // built from another kind of Context.
        Activity activity_ = ((Activity) context_);
        return activity_ .findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Looks the service up under the literal name "notification", the value of
        // Context.NOTIFICATION_SERVICE.
        notificationManager = ((NotificationManager) context_.getSystemService("notification"));
        // context is replaced only when the given Context is a MainActivity; otherwise the earlier
        // value stays, which is null on first build.
        if (context_ instanceof MainActivity) {
            this.context = ((MainActivity) context_);
        }
    }

    public static BluetoothConnector_ getInstance_(Context context) {
        return new BluetoothConnector_(context);
    }

    /**
     * Points the connector at a new Context and reruns the field lookups.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void sendStatus() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.sendStatus();
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void sendMessage(final String msg) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.sendMessage(msg);
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void backgroundConnect(final String address) {
        // Returns at once; the connect work, including the blocking socket connect, runs on an
        // executor thread.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.backgroundConnect(address);
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void backgroundDistribute() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.backgroundDistribute();
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void backgroundListen() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.backgroundListen();
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void backgroundDisconnect() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    BluetoothConnector_.super.backgroundDisconnect();
                } catch (RuntimeException e) {
                    Log.e("BluetoothConnector_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
