/*
 * Callback for one request: onFinish receives the response text and onError receives the
 * exception.
 */
package sdk.antifraud.device.report;

public interface ResponseHandler {
    void onFinish(String response);

    void onError(Exception e);
}
