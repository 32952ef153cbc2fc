/*
 * Turns a colour temperature, a shift off the locus and an LED-mix weight into four LED
 * intensities. LED data comes from properties, with one holder per device. Device index 0 is the
 * default, and refreshConfig selects another holder for later calculations. calculate validates
 * its inputs and finds a target chromaticity beside the locus. The engine then clips that target
 * into the LED gamut, solves the RGB and AGB triangles, blends them, and scales the result, and
 * calcDamage totals damage and luminance.
 */
package lt.vu.mif.av.bl.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lt.vu.mif.av.bl.constants.Constants;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.bl.model.LedConfig;
import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.bl.utils.LightingCalculationUtils;
import lt.vu.mif.av.bl.utils.PropertyUtils;

public class LightingCalculationService {

   /**
    * Holder of device index 0; used whenever no device has been selected.
    */
   private LedPropertyHolder defaultConfig;
   /**
    * Null until refreshConfig finds or registers a holder; an unknown id sets it back to null,
    * which falls back to the default.
    */
   private LedPropertyHolder currentConfig;

   /**
    * Device id to holder; a repeated id replaces the earlier entry.
    */
   private Map<String, LedPropertyHolder> leds = new HashMap<>();

   /**
    * Reads values.properties from the classpath; a read failure is rethrown as
    * IllegalStateException.
    */
   public LightingCalculationService() {
      Properties properties = new Properties();
      try (InputStream values = getClass().getClassLoader().getResourceAsStream("values.properties")) {
         properties.load(values);
      } catch (IOException e) {
         throw new IllegalStateException("Could not load tristimulus values properties");
      }
      extractProperties(properties);
   }

   public LightingCalculationService(Properties props) {
      extractProperties(props);
   }

   /**
    * Validates first, then replaces the default and adds each device to the map; entries from an
    * earlier call are kept unless an id repeats.
    */
   public void extractProperties(final Properties properties) {
      PropertyUtils.check(properties);

      defaultConfig = PropertyUtils.getPropertyHolder(0, properties);
      for (int i = 0; i < PropertyUtils.getDevicesCount(properties); i++) {
         leds.put(PropertyUtils.getDeviceId(properties, i), PropertyUtils.getPropertyHolder(i, properties));
      }
   }

   private LedPropertyHolder getActiveHolder() {
      return currentConfig != null ? currentConfig : defaultConfig;
   }

   public void refreshConfig(final String deviceId) {
      this.currentConfig = leds.get(deviceId);
   }

   /**
    * Registers and selects the given holder only when the id is unknown; for a known id the stored
    * holder wins and the argument is ignored.
    */
   public void refreshConfig(final String deviceId, final LedPropertyHolder ledConfig) {
      LedPropertyHolder led = leds.get(deviceId);
      if (led == null) {
         leds.put(deviceId, ledConfig);
         this.currentConfig = ledConfig;
      } else {
         this.currentConfig = led;
      }
   }

   public boolean isCurrentHolderActive() {
      return currentConfig != null;
   }

   /**
    *
    * @param cct 2000-10000
    * @param uvShift -1.0-1.0
    * @param weight 0.0-1.0
    */
   public ConfigResult calculate(int cct, double uvShift, double weight, final double dimmingRatio,
                                 final Double lightArea, double[] ledDamages) {
      // Out-of-range inputs are replaced by defaults rather than clamped, so cct 15000 becomes
      // 6504; dimmingRatio is not checked.
      final ConfigResult output = new ConfigResult();

      if (cct < Constants.MIN_CCT || cct > Constants.MAX_CCT) {
         cct = Constants.DEFAULT_CCT;
      }
      if (uvShift < -1D || uvShift > 1D) {
         uvShift = Constants.DEFAULT_UV_SHIFT;
      }
      if (weight < 0D || weight > 1D) {
         weight = Constants.DEFAULT_WEIGHT;
      }


      // Fraction of the mired span covered from MIN_CCT up to cct, clamped to 0..1.
      double xPict = LightingCalculationUtils.toMired(Constants.MIN_CCT, cct) / Constants.MIN_MAX_MIRED;
      // Maps uvShift -1, 0 and 1 to 0, 0.5 and 1.
      double yPict = 0.5 + (uvShift / 2D);
      if (xPict > 1D) {
         xPict = 1D;
      } else if (xPict < 0D) {
         xPict = 0D;
      }
      output.setPicX(xPict);
      if (yPict > 1D) {
         yPict = 1D;
      } else if (yPict < 0D) {
         yPict = 0D;
      }
      output.setPicY(yPict);

      final double uLocus = LightingCalculationUtils.toU(cct);
      final double vLocus = LightingCalculationUtils.toV(cct);
      final double uvShiftLength = uvShift * Constants.DUV;

      // Temperature one hundredth of the mired span further on, used to estimate the locus tangent
      // by a finite difference.
      final double cctNext = LightingCalculationUtils.toCCT(Constants.MIN_CCT,
         LightingCalculationUtils.toMired(Constants.MIN_CCT, cct) + Constants.MIN_MAX_MIRED / 100D);

      // get locus tangent
      final double uLocusNext = LightingCalculationUtils.toU(cctNext);
      final double vLocusNext = LightingCalculationUtils.toV(cctNext);

      double uTan = uLocusNext - uLocus;
      double vTan = vLocusNext - vLocus;

      // normalized normal of the tangent
      double lenTan = Math.sqrt(uTan * uTan + vTan * vTan);
      // Rotating the unit tangent (u, v) to (v, -u) gives the unit normal, so a positive shift
      // moves to one fixed side of the locus.
      double uNorm = vTan / lenTan;
      double vNorm = -uTan / lenTan;


      // shift locus point along the normal
      final double uRes = uLocus + uNorm * uvShiftLength;
      final double vRes = vLocus + vNorm * uvShiftLength;

      // convert to xy coordinates
      final double xRes = LightingCalculationUtils.toX(uRes, vRes);
      final double yRes = LightingCalculationUtils.toY(uRes, vRes);
      // Third component completes x + y + z = 1.
      final double[] xyTarget = { xRes, yRes, 1D - xRes - yRes };

      final double xLocus = LightingCalculationUtils.toX(uLocus, vLocus);
      final double yLocus = LightingCalculationUtils.toY(uLocus, vLocus);
      final double[] xyLocus = { xLocus, yLocus, 1D - xLocus - yLocus };

      // The engine may clip xyTarget in place before solving, and calcDamage needs the intensities
      // the engine writes.
      calcIntensitiesEngine(weight, xyLocus, xyTarget, dimmingRatio, output);
      calcDamage(output, ledDamages, lightArea);
      return output;
   }


   /**
    * Skipped when all intensities are zero, which leaves damage and luminance at 1 and realDamage
    * null. Damage and luminance are sums of intensity times each LED's damage or Y value in red,
    * amber, green, blue order, so damage needs four entries.
    */
   private void calcDamage(final ConfigResult result, final double[] damage, final Double area) {
      double[] ints = result.getInts();
      if ((ints[0] + ints[1] + ints[2] + ints[3]) > 0D) {
         LedPropertyHolder holder = getActiveHolder();
         result.setDamage(ints[0] * damage[0] + ints[1] * damage[1] + ints[2] * damage[2] + ints[3] * damage[3]);
         result.setLuminance(ints[0] * holder.getRedLed().getY() + ints[1] * holder.getAmberLed().getY()
            + ints[2] * holder.getGreenLed().getY() + ints[3] * holder.getBlueLed().getY());
         if (area != null) {
            result.setRealDamage(result.getDamage() * area);
         }
      }
   }

   /**
    * Works on normalised copies of the active LEDs and writes intensities into result.
    */
   private void calcIntensitiesEngine(final double weight, final double[] xyLocus, final double[] xyTarget,
                                      final double dimmingRatio, final ConfigResult result) {
      double sigmaTarget = 0D;
      double sigmaLamp = 0D;
      double sigma = 1D;

      // get normalization parameters
      LedPropertyHolder holder = getActiveHolder();
      // Starts very large so the first nonzero ratio below replaces it.
      double maxFactor = 1e100;
      double factor_i;
      double[] rez;
      double intsNorm;
      LedConfig[] normLamp = new LedConfig[4];
      normLamp[0] = holder.getRedLed().copy();
      normLamp[1] = holder.getAmberLed().copy();
      normLamp[2] = holder.getGreenLed().copy();
      normLamp[3] = holder.getBlueLed().copy();
      final double[] normCoef = new double[4];
      double[] intsSat3;
      double[] intsDul3;
      int i;
      int j;

      normCoef[0] = LightingCalculationUtils.getNormalization(normLamp[0]);
      normCoef[1] = LightingCalculationUtils.getNormalization(normLamp[1]);
      normCoef[2] = LightingCalculationUtils.getNormalization(normLamp[2]);
      normCoef[3] = LightingCalculationUtils.getNormalization(normLamp[3]);

      int iCase; // case 0 - RGB triangle, case 1 - AGB triangle
      // When the target coincides with the locus point, as with uvShift 0, clipping is skipped.
      if (!isEqual(xyTarget, xyLocus))
      // target and locus are not coincident: check if line heading to target crosses an edge of triangle
      {
         // Clipping runs when the target lies outside either triangle.
         if (!LightingCalculationUtils.isInside(normLamp[0], normLamp[2], normLamp[3], xyTarget)
            || !LightingCalculationUtils.isInside(normLamp[1], normLamp[2], normLamp[3], xyTarget))
         // target out of input triangle - truncate
         {
            sigma = 1D;
            int[] idx;
            for (iCase = 0; iCase < 2; iCase++) {
               if (iCase == 0) {
                  // RGB
                  idx = new int[] { 0, 2, 3 };
               } else {
                  // AGB
                  idx = new int[] { 1, 2, 3 };
               }

               // Only triangles that contain the locus point are searched. As used here, rez[0] is
               // the fraction along locus to target and rez[1] the position along the edge. The
               // first edge crossed ends that triangle's search, and sigma keeps the smallest
               // fraction over both triangles.
               if (LightingCalculationUtils.isInside(normLamp[idx[0]], normLamp[idx[1]],
                  normLamp[idx[2]], xyLocus))
               // calculate barycentric coordinates
               {
                  for (i = 0; i < 3; i++) {
                     // calculate sigmaTarget, sigmaLamp for each triangle edge
                     rez = LightingCalculationUtils.cross2LinesBarycentric(xyLocus, xyTarget,
                        normLamp[idx[i % 3]].getValues(), normLamp[idx[(i + 1) % 3]].getValues());
                     sigmaTarget = rez[0];
                     sigmaLamp = rez[1];

                     // and pick up sigma
                     if (sigmaTarget >= 0D && sigmaLamp >= 0D && sigmaLamp <= 1D) {
                        if (sigmaTarget < sigma) {
                           sigma = sigmaTarget;
                        }
                        break;
                     }
                  }
               }
            }

            // Pulls the target to 0.9999 of the crossing, so sigma 0.8 puts it 0.79992 of the way
            // from the locus, just inside the edge; the target fields are set only here and stay 0
            // otherwise.
            if (sigma < 1D) {
               xyTarget[0] = (xyTarget[0] - xyLocus[0]) * (0.9999 * sigma) + xyLocus[0];
               xyTarget[1] = (xyTarget[1] - xyLocus[1]) * (0.9999 * sigma) + xyLocus[1];
               xyTarget[2] = (xyTarget[2] - xyLocus[2]) * (0.9999 * sigma) + xyLocus[2];
               result.setTargetX(xyTarget[0]);
               result.setTargetY(xyTarget[1]);
               result.setTargetZ(xyTarget[2]);
            }
         }
      }


      //using RGB
      intsSat3 = LightingCalculationUtils.calcLedIntensities(normLamp[0].getValues(), normLamp[2].getValues(),
         normLamp[3].getValues(), xyTarget);

      //using AGB
      intsDul3 = LightingCalculationUtils.calcLedIntensities(normLamp[1].getValues(), normLamp[2].getValues(),
         normLamp[3].getValues(), xyTarget);

      // If either triangle gives invalid intensities, the method returns with all intensities
      // zero, and calcDamage then skips.
      if (!LightingCalculationUtils.isValidIntensities(intsSat3)
         || !LightingCalculationUtils.isValidIntensities(intsDul3)) {
         return;
      }


      // RGB results are weighted by weight and AGB results by 1 - weight, so green and blue
      // receive from both; weight 1 leaves amber at zero.
      for (iCase = 0; iCase < 2; iCase++) {
         double[] pints;
         if (iCase == 0) {
            pints = intsSat3;
         } else {
            pints = intsDul3;
         }

         int[] idx;
         if (iCase == 0) {
            // RGB triangle 0,2,3
            idx = new int[] { 0, 2, 3 };
         } else {
            // AGB triangle 1,2,3
            idx = new int[] { 1, 2, 3 };
         }

         final double weightCase;
         if (iCase == 0) {
            weightCase = weight;
         } else {
            weightCase = 1D - weight;
         }

         for (i = 0; i < 3; i++) {
            j = idx[i];
            intsNorm = pints[i];
            result.getInts()[j] += intsNorm * weightCase;
            if (intsNorm != 0D) {
               // Keeps the smallest normalisation-to-intensity ratio over all six per-triangle
               // values, ignoring zero intensities.
               factor_i = normCoef[j] / intsNorm;
               if (factor_i < maxFactor) {
                  maxFactor = factor_i;
               }
            }
         }
      }

      for (i = 0; i < 4; i++) {
         if (normCoef[i] != 0D) {
            // Converts each LED back from normalised units, with the common factor and
            // dimmingRatio applied; dimmingRatio 0.5 halves every intensity, and an LED whose
            // coefficient is 0 is left unscaled.
            result.getInts()[i] *= maxFactor * dimmingRatio / normCoef[i];
         }
      }
   }

   private boolean isEqual(final double[] a, final double[] b) {
      return a[0] == b[0] && a[1] == b[1] && a[2] == a[2];
   }
}
