/*
 * Unchecked exception for a failed device API response that keeps the status code and body; status
 * 404 with body nf reads "Device API HTTP 404 nf".
 */
package widget;

public final class DeviceApiException extends IllegalStateException {
    public final String body;
    public final int statusCode;

    public DeviceApiException(int statusCode, String body) {
        super("Device API HTTP " + statusCode + ' ' + body);
        this.statusCode = statusCode;
        this.body = body;
    }
}
