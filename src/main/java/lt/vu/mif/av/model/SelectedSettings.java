/*
 * Holds one row of the selected-settings table, with fields that mirror its columns. The
 * constructor takes the device address before the date, and the getters and setters assign and
 * return fields directly.
 */
package lt.vu.mif.av.model;

public class SelectedSettings {

    /**
     * Neither the constructor nor DatabaseHandler.getAllSelections sets it, so it stays null until
     * setId is called.
     */
    private Long id;
    private String deviceAddress;
    private String dateValue;
    /**
     * Four intensities in red, amber, green, blue order, saved as ri, ai, gi, bi. The array is
     * kept and returned by reference, so changes made through getInts show in this object.
     */
    private double[] ints;
    private double luminance;
    /**
     * Boxed so it can be null, which is saved as SQL NULL and exported as an empty CSV field.
     */
    private Double damage;
    private double area;
    private int cct;
    private double uvShift;
    private double weight;

    public SelectedSettings(String deviceAddress, String dateValue, double[] ints, double luminance, Double damage, double area, int cct, double uvShift, double weight) {
        this.deviceAddress = deviceAddress;
        this.dateValue = dateValue;
        this.ints = ints;
        this.luminance = luminance;
        this.damage = damage;
        this.area = area;
        this.cct = cct;
        this.uvShift = uvShift;
        this.weight = weight;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDateValue() {
        return dateValue;
    }

    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    public double[] getInts() {
        return ints;
    }

    public void setInts(double[] ints) {
        this.ints = ints;
    }

    public double getLuminance() {
        return luminance;
    }

    public void setLuminance(double luminance) {
        this.luminance = luminance;
    }

    public Double getDamage() {
        return damage;
    }

    public void setDamage(Double damage) {
        this.damage = damage;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public int getCct() {
        return cct;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public double getUvShift() {
        return uvShift;
    }

    public void setUvShift(double uvShift) {
        this.uvShift = uvShift;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
