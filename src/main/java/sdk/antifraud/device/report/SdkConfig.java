package sdk.antifraud.device.report;

/**
 * Read by each upload call; an unset token or channel is sent as "null".
 */
public class SdkConfig {

    public static String oaid;
    public static String channel;
    public static String token;
}
