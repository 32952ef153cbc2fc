package lt.vu.mif.av.bl.utils;

import lt.vu.mif.av.bl.constants.Constants;
import lt.vu.mif.av.bl.model.LedConfig;

/**
 * Utilities for CIE XYZ color space and diagram.
 */
public final class LightingCalculationUtils {

    /**
     * Sum that the three intensities are scaled to; the third intensity is this minus the other
     * two.
     */
    private static final double INTENSITIES_SUM = 1;

    private static final int IX_X = 0;
    private static final int IX_Y = 1;

    /**
     * Return intensities of the three LEDs for the point on the plane.
     */
    public static double[] calcLedIntensities(
            final double[] ledValues0,
            final double[] ledValues1,
            final double[] ledValues2,
            final double[] point) {
        // Only indices 0 and 1 (x and y) of each array are read, so any further entries are
        // ignored.
        return calcIntensities(
                ledValues0[IX_X], ledValues1[IX_X], ledValues2[IX_X], point[IX_X],
                ledValues0[IX_Y], ledValues1[IX_Y], ledValues2[IX_Y], point[IX_Y]
        );
    }

    /**
     * Returns intensities (barycentric coordinates) of the point (xk, yk) in the triangle
     * with vertices (x1, y1), (x2, y2) and (x3, y3). The intensities sum up to 1.
     * Returns <code>null</code> if the triangle is degenerate.
     */
    public static double[] calcIntensities(
            final double x1,
            final double x2,
            final double x3,
            final double xk,
            final double y1,
            final double y2,
            final double y3,
            final double yk) {
        // Substituting l3 = 1 - l1 - l2 into l1*x1 + l2*x2 + l3*x3 = xk gives l1*(x1-x3) +
        // l2*(x2-x3) = xk - x3, and the y row is built the same way. Example: vertices (1,0),
        // (0,1), (0,0) and point (0.25,0.25) give 0.25, 0.25 and 0.5.
        final double[] xRow = new double[]{x1 - x3, x2 - x3};
        final double c1 = xk - INTENSITIES_SUM * x3;

        final double[] yRow = new double[]{y1 - y3, y2 - y3};
        final double c2 = yk - INTENSITIES_SUM * y3;

        final double[] result = solveLinearEquation(xRow, yRow, c1, c2);
        return result != null ? new double[]{result[0], result[1], INTENSITIES_SUM - result[0] - result[1]} : null;
    }

    /**
     * Return {@code k = (k1,k2)} that define the intersection point of two lines
     * [a1a2] and [b1b2]: a1+k1(a2-a1) = b1+k2(b2-b1).
     * Returns <code>null</code> if the lines are parallel.
     */
    public static double[] cross2LinesBarycentric(
            final double[] a1,
            final double[] a2,
            final double[] b1,
            final double[] b2) {

        // Moving both unknown terms to the left gives k1*(a2-a1) + k2*(b1-b2) = b1-a1. The lines
        // are unbounded, so k1 or k2 outside [0, 1] means the crossing lies beyond that segment.
        final double[] xRow = new double[]{a2[IX_X] - a1[IX_X], b1[IX_X] - b2[IX_X]};
        final double[] yRow = new double[]{a2[IX_Y] - a1[IX_Y], b1[IX_Y] - b2[IX_Y]};

        return solveLinearEquation(xRow, yRow, b1[IX_X] - a1[IX_X], b1[IX_Y] - a1[IX_Y]);
    }

    /**
     * Returns true if <code>isValidIntensities</code> for the <code>point</code> and appropriate
     * from the given corresponding <code>led0</code>, <code>led1</code>, <code>led2</code>.
     */
    public static boolean isInside(
            final LedConfig led0,
            final LedConfig led1,
            final LedConfig led2,
            final double[] point) {
        // A degenerate triangle yields null intensities, and so false.
        final double[] intensities =
                calcLedIntensities(
                        led0.getValues(),
                        led1.getValues(),
                        led2.getValues(), point
                );
        return isValidIntensities(intensities);
    }

    /**
     * True if positive intensities (greater than zero), not <code>null</code>
     */
    public static boolean isValidIntensities(final double[] intensities) {
        return intensities != null && !hasNegative(intensities);
    }

    /**
     * Returns {@code true} if at least one of the intensities is zero or negative
     */
    private static boolean hasNegative(final double[] intensities) {
        // Zero counts as invalid, so a point exactly on an edge or a vertex is not inside.
        return intensities[IX_X] <= 0 || intensities[IX_Y] <= 0 || intensities[2] <= 0;
    }

    /**
     * Returns normalisation value and normalise LED.
     */
    public static double getNormalization(final LedConfig config) {
        // Mutates config in place and returns the sum before scaling. Example: X=2, Y=1, Z=1
        // returns 4 and leaves 0.5, 0.25, 0.25. A zero sum leaves config unchanged and returns 0.
        double result = config.getX() + config.getY() + config.getZ();
        if (result != 0) {
            final double invertedSum = 1 / result;
            config.setX(config.getX() * invertedSum);
            config.setY(config.getY() * invertedSum);
            config.setZ(config.getZ() * invertedSum);
        }
        return result;
    }

    /**
     * Returns (k1,k2), the solution of a[0]*k1+a[1]*k2=ax and b[0]*k1+b[1]*k2=bx,
     * or <code>null</code> if the determinant is zero.
     */
    public static double[] solveLinearEquation(final double[] a, final double[] b, final double ax, final double bx) {
        // Cramer's rule. Only an exactly zero determinant gives null, so nearly dependent rows
        // produce very large values.
        final double determinant = a[IX_X] * b[IX_Y] - a[IX_Y] * b[IX_X];
        return determinant == 0 ? null : new double[]{((b[IX_Y] * ax - a[IX_Y] * bx) / determinant),
                ((a[IX_X] * bx - b[IX_X] * ax) / determinant)};
    }

    /**
     * Returns U on the UV diagram corresponding to the CIE XYZ color XY.
     */
    public static double toU(final double x, final double y) {
        // CIE 1960 UCS conversion. Example: x = y = 1/3 gives u ≈ 0.2105 and v ≈ 0.3158, which toX
        // and toY map back to 1/3.
        return 4 * x / (-2 * x + 12 * y + 3);
    }

    /**
     * Returns V on the UV diagram corresponding to the CIE XYZ color XY.
     */
    public static double toV(final double x, final double y) {
        return 6 * y / (-2 * x + 12 * y + 3);
    }

    /**
     * Returns X on the XY diagram corresponding to the CIE UV color UV.
     */
    public static double toX(final double u, final double v) {
        return 3 * u / (2 * u - 8 * v + 4);
    }

    /**
     * Returns Y on the XY diagram corresponding to the CIE UV color UV.
     */
    public static double toY(final double u, final double v) {
        return v / (2 + u - 4 * v);
    }

    /**
     * Returns U on the UV diagram for the colour temperature t.
     */
    public static double toU(final double t) {
        return (0.860117757 + 1.54118254E-4 * t + 1.28641212E-7 * t * t) / (1 + 8.42420235E-4 * t + 7.08145163E-7 * t * t);
    }

    /**
     * Returns V on the UV diagram for the colour temperature t.
     */
    public static double toV(final double t) {
        return (0.317398726 + 4.22806245E-5 * t + 4.20481691E-8 * t * t) / (1 - 2.89741816E-5 * t + 1.61456053E-7 * t * t);
    }

    /**
     * Returns the mired shift of <code>cct</code> relative to <code>cct0</code>.
     */
    public static double toMired(final double cct0, final double cct) {
        // Example: cct0 = 6500 and cct = 5000 give about 46.15; a positive shift means cct is
        // below cct0.
        return 1E6 * (1 / cct - 1 / cct0);
    }

    /**
     * Inverse to toMired(double cct0, double cct)
     */
    public static double toCCT(final double cct0, final double mired) {
        // Example: cct0 = 6500 and mired = 46.15 give about 5000.
        return 1 / ((mired / 1E6) + 1 / cct0);
    }

    /**
     * Return cct for X coordinate of a Picture
     */
    public static int toCCT(final double x) {
        // The cast truncates toward zero. Example: x = 0 gives 2000 whatever MIN_MAX_MIRED is.
        return (int) (1000000.0 / (Constants.MIN_MAX_MIRED * x + 500.0));
    }
}
