/*
 * Carries the output of one calculation: four LED intensities, the picture position, any clipped
 * target point, and luminance and damage totals. The service writes into it step by step, and
 * callers read intensities raw, as 0..9999 progress values, or scaled down to a damage limit.
 */
package lt.vu.mif.av.bl.model;

import java.io.Serializable;

public class ConfigResult implements Serializable {

   private static final long serialVersionUID = 7835809377099266714L;

   /**
    * Red, amber, green, blue intensities; the service adds into this array in place through
    * getInts, so it must start at zero.
    */
   private double[] ints = {0D, 0D, 0D, 0D};
   private double picX;
   private double picY;
   private double targetX;
   private double targetY;
   private double targetZ;
   /**
    * Luminance and damage default to 1 so getDamageRatio returns 1 when the service skips the
    * damage step because all intensities are zero.
    */
   private double luminance = 1D;
   private double damage = 1D;
   /**
    * Stays null unless a light area was passed to calculate; while null, both limiting methods
    * return the intensities unscaled.
    */
   private Double realDamage;

   public int[] getProgressInts() {
      return new int[] { getProgressInt(ints[0]), getProgressInt(ints[1]),
         getProgressInt(ints[2]), getProgressInt(ints[3]) };
   }

   private int getProgressInt(final double intensity) {
      // Truncates toward zero, so intensity 0.5 gives 4999 and 1.0 gives 9999.
      return (int) (9999 * intensity);
   }

   /**
    * The ratio is capped at 1, so intensities can only go down: limit 2 with realDamage 4 halves
    * each value, while realDamage 1 gives a ratio of 2 that is capped to 1. Without realDamage the
    * stored array itself is returned.
    */
   public double[] getLimitedInts(final double damageLimit) {
      double[] ints = getInts();
      if (realDamage != null) {
         double damageRatio = damageLimit / realDamage;
         if (damageRatio > 1D) {
            damageRatio = 1D;
         }
         ints = new double[] { ints[0] * damageRatio, ints[1] * damageRatio, ints[2] * damageRatio,
            ints[3] * damageRatio };
      }
      return ints;
   }

   /**
    * Scales the already truncated progress values and truncates again, so a result can differ by
    * one from converting getLimitedInts.
    */
   public int[] getLimitedProgressInts(final double damageLimit) {
      int[] ints = getProgressInts();
      if (realDamage != null) {
         double damageRatio = damageLimit / realDamage;
         if (damageRatio > 1D) {
            damageRatio = 1D;
         }
         ints = new int[] { (int) (ints[0] * damageRatio), (int) (ints[1] * damageRatio),
            (int) (ints[2] * damageRatio), (int) (ints[3] * damageRatio) };
      }
      return ints;
   }

   // luminance defaults to 1
   public double getDamageRatio() {
      // Damage per unit luminance; with the defaults this is 1.
      return damage / luminance;
   }

   public double[] getInts() {
      return ints;
   }

   public void setInts(final double[] ints) {
      this.ints = ints;
   }

   public double getPicX() {
      return picX;
   }

   public void setPicX(final double picX) {
      this.picX = picX;
   }

   public double getPicY() {
      return picY;
   }

   public void setPicY(final double picY) {
      this.picY = picY;
   }

   public double getTargetX() {
      return targetX;
   }

   public void setTargetX(final double targetX) {
      this.targetX = targetX;
   }

   public double getTargetY() {
      return targetY;
   }

   public void setTargetY(final double targetY) {
      this.targetY = targetY;
   }

   public double getTargetZ() {
      return targetZ;
   }

   public void setTargetZ(final double targetZ) {
      this.targetZ = targetZ;
   }

   public double getLuminance() {
      return luminance;
   }

   public void setLuminance(final double luminance) {
      this.luminance = luminance;
   }

   public double getDamage() {
      return damage;
   }

   public void setDamage(final double damage) {
      this.damage = damage;
   }

   public Double getRealDamage() {
      return realDamage;
   }

   public void setRealDamage(Double realDamage) {
      this.realDamage = realDamage;
   }
}
