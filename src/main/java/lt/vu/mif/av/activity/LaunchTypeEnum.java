package lt.vu.mif.av.activity;

/**
 * This enum has 2 types: PRESENTATION and DEVELOPMENT. The available messages are
 * different for these 2 types.
 */
public enum LaunchTypeEnum {
    /**
     * Declaration order sets the order of entries in the launch list.
     */
    PRESENTATION, DEVELOPMENT
}
