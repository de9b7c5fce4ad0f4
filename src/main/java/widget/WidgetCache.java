/*
 * Stores snapshots under the app files directory in "lanleto-web-snapshots", with the generation
 * count in its own private preferences file. keyFor names both files of an item. save compresses
 * and writes the image, then writes the sidecar, all under a lock shared with clearAll. isFresh
 * rereads both files and rechecks size, byte count and hash. An instance captures the generation
 * once, so after clearAll only a newly created instance can save again.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * JPEG snapshots of widget items, each with a JSON sidecar holding its byte
 * count, SHA-256 and save time.  A generation counter in preferences stops
 * writers created before the last clearAll() from storing anything.
 */
public final class WidgetCache {
    /**
     * A static lock shared by every instance, so a clearAll on one instance cannot interleave with
     * a save on another; isFresh does not take it.
     */
    public static final Object lock = new Object();
    public final File dir;
    public final SharedPreferences prefs;
    /**
     * Read once in the constructor and never refreshed.
     */
    public final long generation;
    /**
     * The 8 MiB cap applies both to the compressed JPEG in save and to the file length in isFresh.
     */
    public final int maxBytes = 8388608;
    public final Set<String> allowedKeys = PlaylistParser.embedTypes;

    public WidgetCache(Context context) {
        File dir = new File(context.getFilesDir(), "lanleto-web-snapshots");
        // The result of mkdirs is ignored. If the directory is missing, clearAll sees a null
        // listing and returns false, and writes in save fail.
        dir.mkdirs();
        this.dir = dir;
        SharedPreferences prefs = context.getSharedPreferences(
                "lanleto_web_snapshot_control", Context.MODE_PRIVATE);
        this.prefs = prefs;
        this.generation = prefs.getLong("generation", 0L);
    }

    /** Bumps the generation and deletes every stored file; false if either
     * step fails. */
    public final boolean clearAll() {
        synchronized (lock) {
            // This read-increment-write of the generation runs under the lock, so concurrent
            // clearAll calls cannot both claim the same value.
            long next = prefs.getLong("generation", 0L) + 1L;
            // commit is synchronous and reports failure as false, but the files are deleted
            // whether or not the bump succeeded.
            boolean claimed = prefs.edit().putLong("generation", next).commit();
            boolean deleted = true;
            File[] files = dir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, which counts as
            // a failure.
            if (files == null) deleted = false;
            if (files != null) {
                for (File file : files) {
                    // A non-file entry such as a subdirectory counts as a failure and is left in
                    // place.
                    if (!file.isFile() || !file.delete()) deleted = false;
                }
            }
            return claimed && deleted;
        }
    }

    /** True when the item's snapshot exists within the size limit and matches
     * the byte count and hash recorded in its sidecar. */
    public final boolean isFresh(ScreenMedia item) {
        String key = keyFor(item);
        if (key == null) return false;
        File image = imageFile(key);
        // Cheap checks come first: a missing, empty or oversized image is rejected before the
        // sidecar is read or the image is hashed.
        if (!image.isFile() || image.length() < 1L || image.length() > maxBytes) return false;
        try (java.io.BufferedReader metaReader = new java.io.BufferedReader(
                new java.io.InputStreamReader(new AtomicFile(metaFile(key)).openRead(), kotlin.text.Charsets.UTF_8),
                8_192)) {
            JSONObject meta;
            meta = new JSONObject(kiosk.KioskSupport.readAll(metaReader));
            // optLong returns 0 for a missing key, so a sidecar lacking bytes or saved_at fails
            // here.
            if (meta.optLong("bytes") != image.length() || meta.optLong("saved_at") <= 0L) {
                return false;
            }
            String expected = meta.optString("sha256");
            // The whole image is read into memory, which the earlier length check bounds to 8 MiB.
            byte[] actual = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(kiosk.KioskSupport.readFileBytes(image));
            // Compares hex strings built with HEX_BYTE_I, the same transform save uses. A missing
            // sidecar, bad JSON or read error lands in the catch and yields false.
            return Objects.equals(expected, kotlin.collections.ArraysKt.joinToString(actual, "", "", "", -1, "...", TransformFunction.HEX_BYTE_I));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The image and its sidecar share the key and differ only in extension: web-<key>.jpg and
     * web-<key>.json.
     */
    public final File imageFile(String key) {
        return new File(dir, "web-" + key + ".jpg");
    }

    public final File metaFile(String key) {
        return new File(dir, "web-" + key + ".json");
    }

    /** Key for widget items whose widget type is allowed: a hash of the widget
     * type and its config; null for every other item. */
    public final String keyFor(ScreenMedia item) {
        try {
            // A null type also returns null, because "widget".equals(null) is false.
            if (!"widget".equals(item.type)) return null;
            Iterable keys = allowedKeys;
            String widgetType = item.widgetType;
            boolean contains;
            // allowedKeys is declared as a Set, so a non-null value always takes this branch; the
            // index search below runs only for other Iterable types.
            if (keys instanceof Collection) {
                contains = ((Collection) keys).contains(widgetType);
            } else {
                int index;
                if (keys instanceof List) {
                    index = ((List) keys).indexOf(widgetType);
                } else {
                    Iterator iterator = keys.iterator();
                    index = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            index = -1;
                            break;
                        }
                        Object next = iterator.next();
                        // Guards the counter against wrapping past Integer.MAX_VALUE.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        if (Objects.equals(widgetType, next)) {
                            break;
                        }
                        index++;
                    }
                }
                contains = index >= 0;
            }
            if (!contains) return null;
            JSONObject config = item.widgetConfig;
            // A null config is hashed as "{}", so it shares a key with an empty config object; a
            // type "clock" with null config hashes "clock:{}".
            String source = widgetType + ":" + (config == null ? new JSONObject() : config);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] bytes = source.getBytes(kotlin.text.Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            // The key is the hex form of a 32-byte SHA-256, so 64 characters.
            return kotlin.collections.ArraysKt.joinToString(hash, "", "", "", -1, "...", TransformFunction.HEX_BYTE_J);
        } catch (java.security.NoSuchAlgorithmException shouldNeverHappen) {
            // Every Java platform must support SHA-256, so this is not expected; it is rethrown
            // unchecked rather than declared.
            throw sneakyThrow(shouldNeverHappen);
        }
    }

    public final boolean save(ScreenMedia item, Bitmap image)
            throws IOException, java.security.NoSuchAlgorithmException, org.json.JSONException {
        synchronized (lock) {
            // A writer created before the latest clearAll returns false without touching any file.
            if (generation != prefs.getLong("generation", 0L)) return false;
            String key = keyFor(item);
            if (key == null) return false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG quality is 85. A failed compression, empty output or output over 8 MiB returns
            // false before any file is written.
            if (!image.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    || out.size() < 1 || out.size() > maxBytes) return false;
            byte[] bytes = out.toByteArray();
            AtomicFile atomic = new AtomicFile(imageFile(key));
            FileOutputStream stream = null;
            try {
                // AtomicFile writes to a separate file and replaces the target on finishWrite;
                // failWrite discards the partial write.
                stream = atomic.startWrite();
                stream.write(bytes);
                atomic.finishWrite(stream);
            } catch (Exception ignored) {
                if (stream != null) atomic.failWrite(stream);
                return false;
            }
            // The sidecar is written only after the image succeeds. If its write fails, isFresh
            // accepts the new image only if an older sidecar records identical bytes.
            JSONObject meta = new JSONObject().put("bytes", bytes.length);
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes);
            meta.put("sha256", kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", TransformFunction.HEX_BYTE_I))
                    .put("saved_at", System.currentTimeMillis());
            String metaText = meta.toString();
            byte[] metaBytes = metaText.getBytes(kotlin.text.Charsets.UTF_8);
            atomic = new AtomicFile(metaFile(key));
            stream = null;
            try {
                stream = atomic.startWrite();
                stream.write(metaBytes);
                atomic.finishWrite(stream);
                return true;
            } catch (Exception ignored) {
                if (stream != null) atomic.failWrite(stream);
                return false;
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable escape without a throws clause. The method never
        // returns, so callers write "throw sneakyThrow(e)" only to satisfy the compiler.
        throw (T) thrown;
    }
}
