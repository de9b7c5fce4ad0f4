/*
 * Turns a JSON array string into a bounded list of JSON objects, and holds a shared set of embed
 * type names.
 */
package widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kiosk.KioskSupport;

import kotlin.collections.CollectionsKt;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

public abstract class PlaylistParser {
    public static final Set embedTypes = KioskSupport.setOfElements(new String[]{"web", "youtube", "google-slides", "vimeo", "power-bi", "looker-studio", "tableau", "grafana", "canva", "microsoft-stream", "sharepoint", "google-calendar", "instagram", "map"});

    // Reads at most 20 JSON objects from the array; other entries are skipped and invalid input yields an empty list.
    public static List parse(final String s) {
        List result;
        try {
            final JSONArray arr = new JSONArray(s);
            // The cap applies to indices, not to results. An array of 25 entries is read at
            // indices 0 to 19 only, so a non-object among them leaves fewer than 20 items rather
            // than pulling in index 20.
            final IntRange range = KioskSupport.exclusiveRange(0, Math.min(arr.length(), 20));
            final ArrayList list = new ArrayList();
            result = list;
            final Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
                final JSONObject optJSONObject = arr.optJSONObject(((IntIterator) iterator).nextInt());
                if (optJSONObject != null) {
                    list.add(optJSONObject);
                }
            }
        }
        catch (Exception e) {
            // A malformed string makes the JSONArray constructor throw, and the method returns an
            // empty list instead of failing.
            result = CollectionsKt.emptyList();
        }
        return result;
    }
}
