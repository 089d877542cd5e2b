/*
 * Writes debug messages to the Android log under the tag "AntiFraud".
 */
package sdk.antifraud.device.report;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        Log.d("AntiFraud", msg);
    }
}
