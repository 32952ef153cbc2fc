/*
 * Groups four LED configurations, one each for red, amber, green and blue. The calculation service
 * dereferences all four without null checks, so a holder must be complete before calculate uses
 * it; isFullyConfigured reports whether it is.
 */
package lt.vu.mif.av.bl.model;

public class LedPropertyHolder {

   private LedConfig redLed;
   private LedConfig amberLed;

   private LedConfig greenLed;
   private LedConfig blueLed;

   /**
    * Leaves all four LEDs null until the setters fill them.
    */
   public LedPropertyHolder() {

   }

   public LedPropertyHolder(final LedConfig r, final LedConfig a, final LedConfig g, final LedConfig b) {
      this.redLed = r;
      this.amberLed = a;
      this.greenLed = g;
      this.blueLed = b;
   }

   public LedConfig getRedLed() {
      return redLed;
   }

   public void setRedLed(final LedConfig redLed) {
      this.redLed = redLed;
   }

   public LedConfig getAmberLed() {
      return amberLed;
   }

   public void setAmberLed(final LedConfig amberLed) {
      this.amberLed = amberLed;
   }

   public LedConfig getGreenLed() {
      return greenLed;
   }

   public void setGreenLed(final LedConfig greenLed) {
      this.greenLed = greenLed;
   }

   public LedConfig getBlueLed() {
      return blueLed;
   }

   public void setBlueLed(final LedConfig blueLed) {
      this.blueLed = blueLed;
   }

   public boolean isFullyConfigured() {
      return amberLed != null && redLed != null && greenLed != null && blueLed != null;
   }
}
