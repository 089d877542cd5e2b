package sdk.antifraud.device.report;

/**
 * Read by each upload call; an unset token or channel is sent as "null".
 */
public class SdkConfig {

    public static String oaid;
    public static String channel;
    public static String token;
    /** The address of the device report; a run points it at its own server. */
    public static String reportUrl = "https://report.example/u/sm";
}
