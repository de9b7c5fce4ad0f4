/*
 * Stores and restores the zone snapshot kept in private SharedPreferences. serializeItems turns
 * media items into JSON objects, and parseItems reads them back, replacing blank strings,
 * non-positive sizes and out-of-range duration limits with null. loadSnapshot uses the stored
 * snapshot only when its cache_identity equals the joined keys of the given items. It then
 * rebuilds up to eight zones, the layout, the main list, and a version that must be 24 lowercase
 * hex characters. A missing snapshot, an identity mismatch, a missing zones or layout object, or a
 * parse error yields null.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZoneCache {
    public final SharedPreferences prefs;

    public ZoneCache(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = context.getSharedPreferences("lanleto_android_zones", Context.MODE_PRIVATE);
    }

    /**
     * Keys match those parseItems reads. org.json drops a key whose value is null, so a null
     * sha256 is not written; it reads back as an empty string and then becomes null again.
     */
    public static JSONArray serializeItems(List<ScreenMedia> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (ScreenMedia item : items) {
            array.put(new JSONObject()
                    .put("media_id", item.mediaId)
                    .put("type", item.type)
                    .put("url", item.url)
                    .put("duration", item.seconds)
                    .put("sha256", item.sha256)
                    .put("size_bytes", item.sizeBytes)
                    .put("poster_url", item.posterUrl)
                    .put("widget_type", item.widgetType)
                    .put("widget_config", item.widgetConfig)
                    .put("video_duration_limit", item.videoDurationLimitSeconds));
        }
        return array;
    }

    /**
     * A null array gives an empty list. Entries that are not objects are skipped, so the result
     * can be shorter than the array.
     */
    public static List parseItems(JSONArray array) {
        if (array == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        kotlin.ranges.IntRange indexRange = kiosk.KioskSupport.exclusiveRange(0, array.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = indexRange.iterator();
        while (it.hasNext()) {
            JSONObject object = array.optJSONObject(((kotlin.collections.IntIterator) it).nextInt());
            ScreenMedia item = null;
            if (object != null) {
                // optString returns an empty string for a missing key, so absent and blank ids
                // both end up null.
                String mediaId = object.optString("media_id");
                kotlin.jvm.internal.Intrinsics.checkNotNull(mediaId);
                if (kotlin.text.StringsKt.isBlank(mediaId)) {
                    mediaId = null;
                }
                // type and url are kept even when empty, unlike the other string fields.
                String type = object.optString("type");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
                String url = object.optString("url");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                // A missing duration defaults to 10 seconds.
                long duration = object.optLong("duration", 10L);
                String sha = object.optString("sha256");
                kotlin.jvm.internal.Intrinsics.checkNotNull(sha);
                if (kotlin.text.StringsKt.isBlank(sha)) {
                    sha = null;
                }
                Long rawSize = Long.valueOf(object.optLong("size_bytes", -1L));
                Long sizeBytes = Long.valueOf(rawSize.longValue());
                // Zero, any negative value and the -1 used for a missing key all become null.
                if (((Number) rawSize).longValue() <= 0) {
                    sizeBytes = null;
                }
                String poster = object.optString("poster_url");
                kotlin.jvm.internal.Intrinsics.checkNotNull(poster);
                if (kotlin.text.StringsKt.isBlank(poster)) {
                    poster = null;
                }
                String widgetType = object.optString("widget_type");
                kotlin.jvm.internal.Intrinsics.checkNotNull(widgetType);
                if (kotlin.text.StringsKt.isBlank(widgetType)) {
                    widgetType = null;
                }
                JSONObject widgetConfig = object.optJSONObject("widget_config");
                Long rawLimit = Long.valueOf(object.optLong("video_duration_limit", 0L));
                Long durationLimit = Long.valueOf(rawLimit.longValue());
                // Only limits from 2 through 600 are kept; 1, 601 and the default 0 become null.
                if (!(2 <= rawLimit.longValue() && rawLimit.longValue() < 601)) {
                    durationLimit = null;
                }
                item = new ScreenMedia(mediaId, type, url, duration, sha, sizeBytes, poster, widgetType, widgetConfig, durationLimit);
            }
            if (item != null) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    public final CachedZones loadSnapshot(List cachedItems) {
        // cachedItems must not be null. Their keys, joined with a vertical bar, form the identity
        // the stored snapshot must carry, and a list whose keys differ gets null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cachedItems, "cachedItems");
        try {
            String string = this.prefs.getString("snapshot", null);
            if (string == null) {
                return null;
            }
            JSONObject snapshot = new JSONObject(string);
            // A limit of -1 means no truncation, so every item's key takes part in the comparison.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(snapshot.optString("cache_identity"), kotlin.collections.CollectionsKt.joinToString(cachedItems, "|", "", "", -1, "...", TransformFunction.ZONE_ITEM_KEY))) {
                return null;
            }
            LinkedHashMap zones = new LinkedHashMap();
            JSONObject zonesJson = snapshot.getJSONObject("zones");
            Iterator<String> keys = zonesJson.keys();
            // Only the first eight zone keys are read. A zone whose value is not an array gets an
            // empty list from parseItems.
            while (keys.hasNext() && zones.size() < 8) {
                String key = keys.next();
                kotlin.jvm.internal.Intrinsics.checkNotNull(key);
                zones.put(key, parseItems(zonesJson.optJSONArray(key)));
            }
            JSONObject layout = snapshot.getJSONObject("layout");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(layout, "getJSONObject(...)");
            // A missing main array gives an empty list rather than failing the load.
            List itemsList = parseItems(snapshot.optJSONArray("main"));
            String version = snapshot.optString("version");
            kotlin.jvm.internal.Intrinsics.checkNotNull(version);
            Pattern versionPattern = Pattern.compile("[0-9a-f]{24}");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(versionPattern, "compile(...)");
            // Needs exactly 24 characters from 0-9 and a-f. Uppercase, other lengths or a missing
            // version set version to null, but the snapshot is still returned.
            if (!versionPattern.matcher(version).matches()) {
                version = null;
            }
            return new CachedZones(layout, zones, itemsList, version);
        } catch (Exception e) {
            return null;
        }
    }
}
