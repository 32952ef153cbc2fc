/*
 * Builds a LaunchListAdapter for a given context and copies that context into the parent's context
 * field, which getView depends on; rebind swaps it later through the same step.
 */
package lt.vu.mif.av.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class LaunchListAdapter_
    extends LaunchListAdapter
{

    private Context context_;

    private LaunchListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Valid only when the stored context is an Activity; otherwise the cast fails.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    public static LaunchListAdapter_ getInstance_(Context context) {
        return new LaunchListAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        context = context_;
    }

}
