/*
 * Gathers telephony device identifiers into a map for the device report. The public static
 * connectivity manager has no initializer in this class.
 */
package sdk.antifraud.device.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class DeviceUtils {
    public static ConnectivityManager connectivityManager;

    /**
     * The device ids of SIM slots 0 and 1 under "imei1" and "imei2" (API 23 to 25); empty without
     * a telephony service. The caller holds READ_PHONE_STATE.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static Map<String, String> getPhoneInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // getDeviceId can return null, for example for a slot with no SIM, and the key is
            // still written with that null.
            info.put("imei1", tm.getDeviceId(0));
            info.put("imei2", tm.getDeviceId(1));
        }
        return info;
    }
}
