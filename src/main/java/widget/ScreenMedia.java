/*
 * Immutable description of one playlist entry: what to show, where to fetch it, how long to show
 * it, how to verify it and any widget settings. getCacheKey builds a colon-joined string from the
 * fields that decide identity for caching. equals and hashCode cover every field.
 */
package widget;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenMedia {
    public final String mediaId;
    public final String type;
    public final String url;
    /**
     * Display duration of the item, used both in the cache key and in equals.
     */
    public final long seconds;
    public final String sha256;
    public final Long sizeBytes;
    public final String posterUrl;
    public final String widgetType;
    public final JSONObject widgetConfig;
    /**
     * Null means no limit, which the cache key writes as "full".
     */
    public final Long videoDurationLimitSeconds;

    public ScreenMedia(String mediaId, String type, String url, long seconds, String sha256, Long sizeBytes,
            String posterUrl, String widgetType, JSONObject widgetConfig, Long videoDurationLimitSeconds) {
        this.mediaId = mediaId;
        this.type = type;
        this.url = url;
        this.seconds = seconds;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.posterUrl = posterUrl;
        this.widgetType = widgetType;
        this.widgetConfig = widgetConfig;
        this.videoDurationLimitSeconds = videoDurationLimitSeconds;
    }

    /**
     * Joins seven parts with ":". The parts are id, type, seconds, limit, sha256, widget type and
     * widget config. sizeBytes and posterUrl are left out, and the URL counts only when mediaId is
     * null.
     */
    public final String getCacheKey() {
        // Without a media id, the URL without its query string identifies the item
        String id;
        if (mediaId == null) {
            // For example, "a/b.mp4?t=1" becomes "a/b.mp4", so links that differ only in their
            // query share one key. A null url with a null mediaId throws here.
            int queryStart = url.indexOf('?');
            id = queryStart < 0 ? url : url.substring(0, queryStart);
        } else {
            id = mediaId;
        }
        Object limit = videoDurationLimitSeconds == null ? "full" : videoDurationLimitSeconds;
        String sha = sha256 == null ? "" : sha256;
        String widget = widgetType == null ? "" : widgetType;
        String config;
        // A null config becomes an empty part, so config-less items end in empty segments.
        if (widgetConfig == null || (config = widgetConfig.toString()) == null) {
            config = "";
        }
        // For mediaId "m1", type "video", seconds 10 and every optional field null, the key is
        // "m1:video:10:full:::".
        return TextUtils.join(":", Arrays.asList(id, type, seconds, limit, sha, widget, config));
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenMedia)) {
            return false;
        }
        ScreenMedia other = (ScreenMedia) o;
        if (!Objects.equals(mediaId, other.mediaId)) {
            return false;
        }
        if (!Objects.equals(type, other.type)) {
            return false;
        }
        if (!Objects.equals(url, other.url)) {
            return false;
        }
        if (seconds != other.seconds) {
            return false;
        }
        if (!Objects.equals(sha256, other.sha256)) {
            return false;
        }
        if (!Objects.equals(sizeBytes, other.sizeBytes)) {
            return false;
        }
        if (!Objects.equals(posterUrl, other.posterUrl)) {
            return false;
        }
        if (!Objects.equals(widgetType, other.widgetType)) {
            return false;
        }
        if (!Objects.equals(widgetConfig, other.widgetConfig)) {
            return false;
        }
        if (!Objects.equals(videoDurationLimitSeconds, other.videoDurationLimitSeconds)) {
            return false;
        }
        return true;
    }

    /**
     * type and url are hashed without null checks, so both must be non-null. The other reference
     * fields hash to 0 when null.
     */
    @Override
    public final int hashCode() {
        int result = (mediaId == null ? 0 : mediaId.hashCode()) * 31;
        result = (result + type.hashCode()) * 31;
        result = (result + url.hashCode()) * 31;
        result = (Long.hashCode(seconds) + result) * 31;
        result = (result + (sha256 == null ? 0 : sha256.hashCode())) * 31;
        result = (result + (sizeBytes == null ? 0 : sizeBytes.hashCode())) * 31;
        result = (result + (posterUrl == null ? 0 : posterUrl.hashCode())) * 31;
        result = (result + (widgetType == null ? 0 : widgetType.hashCode())) * 31;
        // JSONObject hashes by identity, matching its identity comparison in equals.
        result = (result + (widgetConfig == null ? 0 : widgetConfig.hashCode())) * 31;
        return result + (videoDurationLimitSeconds != null ? videoDurationLimitSeconds.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ScreenMedia(mediaId=" + mediaId + ", type=" + type + ", url=" + url + ", seconds=" + seconds
                + ", sha256=" + sha256 + ", sizeBytes=" + sizeBytes + ", posterUrl=" + posterUrl + ", widgetType="
                + widgetType + ", widgetConfig=" + widgetConfig + ", videoDurationLimitSeconds="
                + videoDurationLimitSeconds + ")";
    }
}
