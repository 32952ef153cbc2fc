package lt.vu.mif.av.bl.model;

/**
 * Tristimulus values X, Y, Z of one LED.
 */
public class LedConfig {

   private double x;
   private double y;
   private double z;

   public LedConfig(final double x, final double y, final double z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * An independent copy, so that normalising it leaves this LED's values as they are.
    */
   public LedConfig copy() {
      return new LedConfig(x, y, z);
   }

   /**
    * The three values in X, Y, Z order.
    */
   public double[] getValues() {
      return new double[] { x, y, z };
   }

   public double getX() {
      return x;
   }

   public void setX(final double x) {
      this.x = x;
   }

   public double getY() {
      return y;
   }

   public void setY(final double y) {
      this.y = y;
   }

   public double getZ() {
      return z;
   }

   public void setZ(final double z) {
      this.z = z;
   }
}
