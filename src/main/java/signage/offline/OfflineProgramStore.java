/*
 * Holds one of two roles, chosen by the constructor. Built from a Context, it reads a signed
 * offline program from a private file and verifies it; built from an ImageView, it loads and tints
 * that view's drawable. The shared fields mean different things in each role, so every method
 * casts them and works only on an instance made by the matching constructor. For the program,
 * readProgramFile returns the stored envelope and verifyProgram checks it, giving back the inner
 * payload or null on any failure.
 */
package signage.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AtomicFile;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineProgramStore {
    // SharedPreferences for the program store, the ImageView for the image helper.
    public final Object target;
    // AtomicFile of the stored program, or the tint info of the image helper.
    public Object extra;
    /**
     * Maximum payload size in UTF-8 bytes for verifyProgram: 262,144 in the program role. The read
     * buffer is also sized from it.
     */
    public int limit;

    public OfflineProgramStore(Context context) {
        target = context.getSharedPreferences("lanleto_android_device", Context.MODE_PRIVATE);
        // AtomicFile.openRead falls back to the backup file when one is left behind, so reads see
        // the last completed write.
        extra = new AtomicFile(new File(context.getFilesDir(), "lanleto-offline-program.json"));
        limit = 256 * 1024;
    }

    /**
     * A missing file, an I/O error or invalid JSON all end in the catch and give null.
     */
    public JSONObject readProgramFile() {
        try {
            try (FileInputStream input = ((AtomicFile) extra).openRead()) {
                // With the default limit this is 4 × 262,144 + 4097 = 1,052,673 bytes.
                int size = limit * 4 + 4097;
                byte[] bytes = new byte[size];
                int read = 0;
                // A single read may return fewer bytes than asked for, so the loop runs until end
                // of stream (-1) or a full buffer.
                while (read < bytes.length) {
                    int count = input.read(bytes, read, bytes.length - read);
                    if (count < 0) break;
                    read += count;
                }
                // A file that fills the whole buffer is too large to trust.
                if (read == bytes.length) return null;
                return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Accepts only UTC text with exactly three fractional digits and a trailing Z, returning epoch
     * milliseconds or null. The regex rejects other shapes, strict parsing rejects out-of-range
     * fields such as month 13, and the position check requires the whole string to be consumed. A
     * null argument throws, but optString never returns null.
     */
    public static Long parseTimestamp(String value) {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) return null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date parsed = formatter.parse(value, position);
        if (parsed == null || position.getIndex() != value.length()) return null;
        return parsed.getTime();
    }

    /**
     * Image role only. With no drawable nothing happens; while extra is still null only
     * fixDrawable runs.
     */
    public void applyImageTint() {
        ImageView imageView = (ImageView) target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableSupport.fixDrawable(drawable);
            TintInfo tint = (TintInfo) extra;
            if (tint != null) {
                DrawableTint.apply(drawable, tint, imageView.getDrawableState());
            }
        }
    }

    /**
     * Image helper only. Reads srcCompat, tint and tintMode, with -1 meaning absent.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageView imageView = (ImageView) target;
        Context context = imageView.getContext();
        int[] styleable = com.lanleto.signage.R.styleable.AppCompatImageView;
        // The typed array must be recycled, which the finally block does even when a step throws.
        TypedArray attributes = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        ViewCompat.saveAttributeDataForStyleable(imageView, imageView.getContext(), styleable, attrs, attributes, defStyleAttr, 0);
        try {
            Drawable drawable = imageView.getDrawable();
            // Fall back to the source drawable given in the layout attributes.
            if (drawable == null) {
                int resourceId = attributes.getResourceId(com.lanleto.signage.R.styleable.AppCompatImageView_srcCompat, -1);
                if (resourceId != -1) {
                    drawable = kiosk.KioskSupport.getDrawable(imageView.getContext(), resourceId);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }
            if (drawable != null) {
                DrawableSupport.fixDrawable(drawable);
            }
            // Tint list and mode are set only when present, so a view without them keeps its
            // current tint.
            if (attributes.hasValue(com.lanleto.signage.R.styleable.AppCompatImageView_tint)) {
                ImageViewCompat.setImageTintList(imageView, attributes.getColorStateList(com.lanleto.signage.R.styleable.AppCompatImageView_tint));
            }
            if (attributes.hasValue(com.lanleto.signage.R.styleable.AppCompatImageView_tintMode)) {
                ImageViewCompat.setImageTintMode(imageView, DrawableSupport.parseTintMode(attributes.getInt(com.lanleto.signage.R.styleable.AppCompatImageView_tintMode, -1), null));
            }
        } finally {
            attributes.recycle();
        }
    }

    /**
     * The signature is checked before the payload is parsed, so unsigned text is never read as
     * JSON. Any exception, such as bad payload JSON, also gives null. A null companyId skips the
     * company comparison.
     */
    public JSONObject verifyProgram(JSONObject envelope, String deviceId, String companyId, long installedAt, long nowMillis) {
        try {
            String secret = ((SharedPreferences) target).getString("device_secret", null);
            if (secret == null) return null;
            String payloadJson = envelope.optString("payload_json");
            String signature = envelope.optString("signature");
            // The secret is 64 hex digits in either case, and the signature is 64 lowercase hex
            // digits.
            if (!secret.matches("[a-fA-F0-9]{64}")
                    || !"hmac-sha256-device-v1".equals(envelope.optString("algorithm"))
                    || payloadJson.getBytes(StandardCharsets.UTF_8).length > limit
                    || !signature.matches("[a-f0-9]{64}")) return null;
            // The signature is an HMAC-SHA256 of the prefixed payload, keyed with the device secret.
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the secret text as stored, not the bytes that its hex
            // digits encode.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(("contoso-offline-program-v1." + payloadJson).getBytes(StandardCharsets.UTF_8));
            // Turns 64 hex characters into 32 bytes, two per byte; for example "ff" becomes (byte)
            // 255, which is -1.
            byte[] actual = new byte[32];
            for (int index = 0; index < actual.length; index++) {
                String byteText = signature.substring(index * 2, index * 2 + 2);
                actual[index] = (byte) Integer.parseInt(byteText, 16);
            }
            if (!MessageDigest.isEqual(expected, actual)) return null;
            JSONObject payload = new JSONObject(payloadJson);
            Long generatedAt = parseTimestamp(payload.optString("generated_at"));
            if (generatedAt == null) return null;
            Long expiresAt = parseTimestamp(payload.optString("expires_at"));
            if (expiresAt == null) return null;
            // All times are in milliseconds. Generation may come at most 60,000 (one minute) after
            // nowMillis and not before installedAt, and the lifetime is capped at 604,800,000
            // (seven days). For example, generated one second ago and expiring an hour ahead
            // passes. company_id must be 36 hex-or-dash characters.
            if (payload.optInt("schema_version") != 1
                    || !payload.optString("device_id").equals(deviceId)
                    || !payload.optString("company_id").matches("[a-fA-F0-9-]{36}")
                    || (companyId != null && !companyId.equals(payload.optString("company_id")))
                    || nowMillis <= 0
                    || generatedAt < installedAt
                    || generatedAt > nowMillis + 60_000
                    || expiresAt <= nowMillis
                    || expiresAt <= generatedAt
                    || expiresAt - generatedAt > 7 * 24 * 60 * 60 * 1000L) return null;
            JSONArray assignments = payload.optJSONArray("assignments");
            JSONArray campaigns = payload.optJSONArray("campaigns");
            JSONArray legacyPlaylist = payload.optJSONArray("legacy_playlist");
            JSONObject playlists = payload.optJSONObject("playlists");
            if (assignments == null || campaigns == null || legacyPlaylist == null || playlists == null
                    || assignments.length() > 64 || campaigns.length() > 64 || playlists.length() > 128) return null;
            // For example, 100 legacy items plus two playlists of 80 items each make 260, which
            // exceeds 256 and is rejected.
            int count = legacyPlaylist.length();
            Iterator<String> keys = playlists.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Playlist ids must be short identifiers and not reserved object property names.
                if (!key.matches("[a-zA-Z0-9_-]{1,64}")
                        || Arrays.asList("__proto__", "constructor", "prototype").contains(key)) return null;
                JSONArray playlist = playlists.optJSONArray(key);
                // A key whose value is not an array rejects the whole payload.
                if (playlist == null) return null;
                count += playlist.length();
            }
            if (count > 256) return null;
            return payload;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Image role: extra stays null until tint info is assigned.
     */
    public OfflineProgramStore(ImageView imageView) {
        limit = 0;
        this.target = imageView;
    }
}
