/*
 * Draws a horizontal stacked bar of four colored segments, red, amber (drawn in yellow), green and
 * blue, whose widths are each value's share of the sum of all four values. refreshProgress
 * replaces the four values and invalidates the view so onDraw repaints. Each segment starts where
 * the previous one ends, because each boundary getter adds its own share to the boundary before
 * it.
 */
package lt.vu.mif.av.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view acting as progress bar to represent device usage of the lighting.
 */
public class ProgressView extends View {

    private final Paint paint = new Paint();
    /**
     * Equal defaults of 25 split the bar into four quarters until refreshProgress is first called.
     */
    private int intRed = 25;
    private int intAmber = 25;
    private int intGreen = 25;
    private int intBlue = 25;

    public ProgressView(final Context context) {
        super(context);
    }

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        //Draw R
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, getRedX(), getHeight(), paint);

        //Draw Amber
        paint.setColor(Color.YELLOW);
        canvas.drawRect(getRedX(), 0, getAmberX(), getHeight(), paint);

        //Draw Green
        paint.setColor(Color.GREEN);
        canvas.drawRect(getAmberX(), 0, getGreenX(), getHeight(), paint);

        //Draw Blue
        paint.setColor(Color.BLUE);
        canvas.drawRect(getGreenX(), 0, getBlueX(), getHeight(), paint);

    }

    /**
     * Refresh progress
     */
    public void refreshProgress(final int red, final int amber, final int green, final int blue) {
        intRed = red;
        intAmber = amber;
        intGreen = green;
        intBlue = blue;
        // Without invalidate the new proportions would not show until something else triggered a
        // redraw.
        invalidate();
    }

    /**
     * Worked example: values 50, 25, 25 and 0 on a 200-pixel width give boundaries 100, 150, 200
     * and 200, so blue gets no width.
     */
    private float getRedX() {
        return ((float) intRed / (intRed + intAmber + intGreen + intBlue) * getWidth());
    }

    private float getAmberX() {
        return ((float) intAmber / (intRed + intAmber + intGreen + intBlue) * getWidth()) + getRedX();
    }

    private float getGreenX() {
        return ((float) intGreen / (intRed + intAmber + intGreen + intBlue) * getWidth()) + getAmberX();
    }

    private float getBlueX() {
        return ((float) intBlue / (intRed + intAmber + intGreen + intBlue) * getWidth()) + getGreenX();
    }

}
