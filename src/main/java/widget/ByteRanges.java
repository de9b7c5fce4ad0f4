/*
 * Checks a media download response against a request that resumed at requestedOffset, and returns
 * the offset at which the body starts.
 */
package widget;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ByteRanges {
    public static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /**
     * The offset must lie from 0 to expectedSize - 1, and the size must be positive. A 200
     * response returns 0 because its body is the whole file. A 206 with size 1000 and offset 400
     * needs "bytes 400-999/1000" and returns 400. Any other status throws
     * IllegalArgumentException.
     */
    public static long validateRange(String contentRange, long requestedOffset, int httpStatus, long expectedSize) {
        if (requestedOffset < 0 || expectedSize <= 0 || requestedOffset >= expectedSize) {
            throw new IllegalArgumentException("Invalid media range request");
        }
        if (httpStatus == HttpURLConnection.HTTP_OK) return 0;
        if (httpStatus != HttpURLConnection.HTTP_PARTIAL) throw new IllegalArgumentException("Unexpected media range response");
        Matcher matcher = CONTENT_RANGE.matcher(contentRange == null ? "" : contentRange);
        if (!matcher.matches()) throw new IllegalArgumentException("Missing or invalid Content-Range");
        long start = Long.parseLong(matcher.group(1));
        long end = Long.parseLong(matcher.group(2));
        long total = Long.parseLong(matcher.group(3));
        // The partial response must cover exactly the rest of the media from the requested offset.
        if (start != requestedOffset || end != expectedSize - 1 || total != expectedSize) {
            throw new IllegalArgumentException("Content-Range does not match the issued media");
        }
        return start;
    }
}
