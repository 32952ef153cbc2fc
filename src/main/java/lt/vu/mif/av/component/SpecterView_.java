/*
 * Subclass that runs afterViews after inflation, so the target bitmaps are loaded before the view
 * draws. onFinishInflate calls it once, guarded by a flag. The build factories construct an
 * instance and call onFinishInflate themselves, so views created in code get the same setup as
 * views inflated from a layout.
 */
package lt.vu.mif.av.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class SpecterView_
        extends SpecterView{

    private Context context_;

    /**
     * Keeps afterViews from running twice when onFinishInflate is called by both build and the
     * framework.
     */
    private boolean mAlreadyInflated_ = false;

    public SpecterView_(Context context) {
        super(context);
        init_();
    }

    public SpecterView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SpecterView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // afterViews runs before super.onFinishInflate, so the bitmaps exist before the
            // superclass finishes inflation.
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static SpecterView build(Context context) {
        SpecterView_ instance = new SpecterView_(context);
        // A view created in code is not inflated, so this call is what loads its bitmaps.
        instance.onFinishInflate();
        return instance;
    }

    public static SpecterView build(Context context, AttributeSet attrs) {
        SpecterView_ instance = new SpecterView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SpecterView build(Context context, AttributeSet attrs, int defStyle) {
        SpecterView_ instance = new SpecterView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
