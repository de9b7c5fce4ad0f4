/*
 * One-argument function class whose mode field picks the work, exposed as 18 static instances for
 * use as transforms such as joinToString's. Modes 0–4, 11 and 13–15 render a number's low byte as
 * two hex digits, and modes 5–8, 10, 12 and the default return a ScreenMedia's cache key. Mode 9
 * renders a map entry of a key and a media list, reusing ENTRY_ITEM_KEY for the items. Mode 16
 * splits a regex match's first group into words. Every mode casts its argument, so a value of the
 * wrong type throws ClassCastException.
 */
package widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kiosk.KioskSupport;

public final class TransformFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final TransformFunction HEX_BYTE = new TransformFunction(1, 0);
    public static final TransformFunction HEX_BYTE_B = new TransformFunction(1, 1);
    public static final TransformFunction HEX_BYTE_C = new TransformFunction(1, 2);
    public static final TransformFunction HEX_BYTE_D = new TransformFunction(1, 3);
    public static final TransformFunction HEX_BYTE_E = new TransformFunction(1, 4);
    public static final TransformFunction LAN_ITEM_KEY = new TransformFunction(1, 5);
    public static final TransformFunction PROOF_ITEM_KEY = new TransformFunction(1, 6);
    public static final TransformFunction ITEM_KEY_C = new TransformFunction(1, 7);
    public static final TransformFunction ENTRY_ITEM_KEY = new TransformFunction(1, 8);
    public static final TransformFunction ENTRY_JOIN = new TransformFunction(1, 9);
    public static final TransformFunction ITEM_KEY_E = new TransformFunction(1, 10);
    public static final TransformFunction HEX_BYTE_F = new TransformFunction(1, 11);
    public static final TransformFunction ITEM_KEY_G = new TransformFunction(1, 12);
    public static final TransformFunction HEX_BYTE_H = new TransformFunction(1, 13);
    public static final TransformFunction HEX_BYTE_I = new TransformFunction(1, 14);
    public static final TransformFunction HEX_BYTE_J = new TransformFunction(1, 15);
    public static final TransformFunction SPLIT_WHITESPACE = new TransformFunction(1, 16);
    public static final TransformFunction ZONE_ITEM_KEY = new TransformFunction(1, 17);
    public final int mode;

    public TransformFunction(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.mode) {
            case 0:
                // byteValue keeps the low 8 bits and %02x prints a negative Byte as unsigned, so
                // 10 gives 0a, 255 gives ff and 256 gives 00; the other hex modes behave the same.
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 1:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 2:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 3:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 4:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 5: {
                ScreenMedia media = (ScreenMedia) arg;
                // The cast above lets null through, so a null media fails this check before
                // getCacheKey is called.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 6: {
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 7: {
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 8: {
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 9: {
                // "key:value1,value2,..." for one map entry
                Map.Entry entry = (Map.Entry) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
                // ENTRY_ITEM_KEY is handed to the joiner for the list elements.
                return ((String) entry.getKey()) + ":" + kotlin.collections.CollectionsKt.joinToString((List) entry.getValue(), ",", "", "", -1, "...", ENTRY_ITEM_KEY);
            }
            case 10: {
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 11:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 12: {
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
            case 13:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 14:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 15:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) arg).byteValue())}, 1));
            case 16: {
                // Splits the trimmed first captured group on runs of whitespace
                kotlin.text.MatchResult match = (kotlin.text.MatchResult) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(match, "it");
                // groups.get(1) needs the matching pattern to have at least one capturing group;
                // index 0 is the whole match.
                List groups = match.getGroupValues();
                kotlin.jvm.internal.Intrinsics.checkNotNull(groups);
                String clean = kotlin.text.StringsKt.trim((CharSequence) groups.get(1)).toString();
                // The whitespace pattern is compiled again on every call.
                Pattern whitespace = Pattern.compile("\\s+");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clean, "input");
                Matcher matcher = whitespace.matcher(clean);
                // Trimmed text with no whitespace yields a one-element list, so an empty group
                // gives [""] rather than an empty list.
                if (!matcher.find()) {
                    return KioskSupport.listOfSingle(clean.toString());
                }
                ArrayList parts = new ArrayList(10);
                int index = 0;
                // Each pass adds the text before the current whitespace run and moves past it.
                // Because the text was trimmed first, there is no empty piece at either end: "  a
                // b\tc " becomes a, b, c.
                do {
                    parts.add(clean.subSequence(index, matcher.start()).toString());
                    index = matcher.end();
                } while (matcher.find());
                // Adds the text after the last whitespace run, which the loop never reaches.
                parts.add(clean.subSequence(index, clean.length()).toString());
                return parts;
            }
            default: {
                // Serves mode 17 (ZONE_ITEM_KEY) and any other unlisted mode.
                ScreenMedia media = (ScreenMedia) arg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(media, "it");
                return media.getCacheKey();
            }
        }
    }
}
