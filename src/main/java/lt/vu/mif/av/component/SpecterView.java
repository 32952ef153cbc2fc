/*
 * Shows a target marker over a picture and turns touches into a normalized position, with x and y
 * in [0, 1] and y measured upward from the bottom edge. touchDown records the press,
 * pictureTouched follows a drag, and touchUp treats a short, nearly still press as a click that
 * jumps to the pressed point. These three update only the normalized x and y, while onDraw places
 * the marker from xPic and yPic, which pictureRecalculated sets. afterViews must load the bitmaps
 * before the first draw.
 */
package lt.vu.mif.av.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EView;

import lt.vu.mif.av.R;
import lt.vu.mif.av.bl.utils.LightingCalculationUtils;

@EView
public class SpecterView extends View {
    private static final int POINT_DIAMETER = 5;

    private static final int MAX_CLICK_DURATION = 200;

    private Bitmap targetDown;
    private Bitmap target;
    /**
     * Half the target bitmap's width, subtracted from both coordinates in onDraw so the bitmap is
     * centered on the position.
     */
    private int targetSize;

    private float y;
    private float x;

    private float xDown;
    private float yDown;

    private float xStatic;
    private float yStatic;

    /**
     * Chooses the pressed bitmap while a touch is held.
     */
    private boolean down;

    private float yPic = getHeight() / 2; //In Pixels
    private float xPic = 0;          //In Pixels
    private long startClickTime;

    public SpecterView(Context context) {
        super(context);
    }

    public SpecterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @AfterViews
    protected void afterViews() {
        targetDown = BitmapFactory.decodeResource(getResources(), R.drawable.target_down);
        target = BitmapFactory.decodeResource(getResources(), R.drawable.target);
        targetSize = target.getWidth() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw target centered at the current position
        canvas.drawBitmap(down ? targetDown : target, xPic - targetSize, yPic - targetSize, null);
    }

    /**
     * Refresh view
     *
     * @param x x coordinate in range [0, 1]
     * @param y y coordinate in range [0, 1]
     */
    public void pictureRecalculated(double x, double y) {
        // Screen y grows downward, so y = 0.25 on a 400-pixel height puts the marker at 300.
        yPic = (float) (getHeight() - getHeight() * y);
        xPic = (float) (getWidth() * x);
        this.x = (float) x;
        this.y = (float) y;
        invalidate();
    }

    public void pictureTouched(final float xPic, final float yPic) {
        // The marker moves by the finger's offset from the press point: marker x 100, press 120
        // and touch 150 give x = 130, and on a width of 200 this becomes 0.65. Only x is clamped
        // to the view; y is not clamped.
        float y = yStatic + yPic - yDown;
        float x = xStatic + xPic - xDown;
        if (x < 0) {
            x = 0;
        }

        if (x > getWidth()) {
            x = getWidth();
        }
        this.y = (getHeight() - y) / getHeight();
        this.x = x / getWidth();
        invalidate();
    }

    public void touchDown(float x, float y) {
        // Remembers where the marker was at the press, so later drag offsets are measured from it.
        xStatic = xPic;
        yStatic = yPic;
        xDown = x;
        yDown = y;
        down = true;
        startClickTime = System.currentTimeMillis();
        invalidate();
    }

    public void touchUp(final float xPic, final float yPic) {
        down = false;
        long clickDuration = System.currentTimeMillis() - startClickTime;
        // A click is a release within POINT_DIAMETER pixels of the press, less than
        // MAX_CLICK_DURATION milliseconds after it.
        if (clickDuration < MAX_CLICK_DURATION
                && xDown - POINT_DIAMETER <= xPic
                && xDown + POINT_DIAMETER >= xPic
                && yDown - POINT_DIAMETER <= yPic
                && yDown + POINT_DIAMETER >= yPic) {
            // Uses the press point rather than the release point, which the test above keeps
            // within POINT_DIAMETER pixels of it.
            pictureClicked(xDown, yDown);
        }
        invalidate();
    }

    private void pictureClicked(final float xPic, final float yPic) {
        float xClk = xPic;
        if (xClk < 0) {
            xClk = 0;
        }
        if (xClk > getWidth()) {
            xClk = getWidth();
        }
        this.y = (getHeight() - yPic) / getHeight();
        this.x = xClk / getWidth();
    }

    public double getUVShift() {
        //Map y from [0, 1] to [-1, 1]
        double shift = (2 * y - 1);
        if (shift > 1) {
            shift = 1;
        } else if (shift < -1) {
            shift = -1;
        }
        return shift;
    }

    public int getTemperature() {
        // At x = 0 the result is 1000000 / 500 = 2000, truncated to an int.
        return LightingCalculationUtils.toCCT(x);
    }
}
