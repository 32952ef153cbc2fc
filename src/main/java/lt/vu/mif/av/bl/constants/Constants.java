/*
 * Shared numeric settings for the lighting calculation: LED array positions, defaults and valid
 * ranges for inputs, and the picture and timestamp formats.
 */
package lt.vu.mif.av.bl.constants;

import lt.vu.mif.av.bl.utils.LightingCalculationUtils;

public final class Constants {

   public static final int PICTURE_X = 801;
   public static final int PICTURE_Y = 201;
   public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
   public static final String EXPORT_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";

   /**
    * Indices into every four-element LED array, in red, amber, green, blue order, matching how the
    * service fills intensities and reads ledDamages.
    */
   public static final int LED_R = 0;
   public static final int LED_A = 1;
   public static final int LED_G = 2;
   public static final int LED_B = 3;

   public static final int DEFAULT_CCT = 6504;
   public static final double DEFAULT_UV_SHIFT = 0d;
   public static final double DEFAULT_WEIGHT = 0.5d;
   public static final int DEFAULT_DIMMING = 100;

   public static final int MIN_CCT = 2000;
   public static final int MAX_CCT = 10000;
   /**
    * Full mired span from MIN_CCT to MAX_CCT; calculate divides by it to map a CCT onto 0..1 for
    * the picture x coordinate.
    */
   public static final double MIN_MAX_MIRED = LightingCalculationUtils.toMired(MIN_CCT, MAX_CCT);

   /**
    * Scales uvShift into a distance in u,v space, so a shift of 1.0 moves the target 0.05 away
    * from the locus.
    */
   public static final double DUV = 0.05;


   private Constants() {
   }
}
