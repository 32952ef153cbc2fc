/*
 * Carries one request kind and, for SET_INTENSITIES, the four intensities that
 * LedProtocolV2D.translate reads by index: 0 red, 1 amber, 2 green, 3 blue.
 */
package lt.vu.mif.av.connector.protocol.model;

public class LedRequest {
    private LedRequestType type;
    /**
     * Stays null when the one-argument constructor is used; translate reads it only for
     * SET_INTENSITIES.
     */
    private int[] intensities;

    public LedRequest(LedRequestType type) {
        this.type = type;
    }

    public LedRequest(LedRequestType type, int[] intensities){
        this.type=type;
        this.intensities=intensities;
    }

    public int[] getIntensities() {
        return intensities;
    }

    public void setIntensities(int[] intensities) {
        this.intensities = intensities;
    }

    public LedRequestType getType() {
        return type;
    }

    public void setType(LedRequestType type) {
        this.type = type;
    }

    public enum LedRequestType {
        SET_INTENSITIES,
        ASK_TEMPERATURE,
        GET_TRISTIMULUS_VALUES,
        SAVE_INTENSITIES
    }
}
