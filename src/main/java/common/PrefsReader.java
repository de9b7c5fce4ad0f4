package common;

import android.content.SharedPreferences;

import widget.ProofStore;

/**
 * Reads and writes the proof preferences of one ProofStore ("lanleto_android_proofs"). ProofStore
 * builds it as new PrefsReader(19, this); mode keeps that tag.
 */
public final class PrefsReader {
    public final int mode;
    public final ProofStore owner;

    public PrefsReader(final int mode, final ProofStore owner) {
        this.mode = mode;
        this.owner = owner;
    }

    /** The string stored under key, or defaultValue when none is stored. */
    public final String getOrDefault(final String key, final String defaultValue) {
        return this.owner.proofPrefs.getString(key, defaultValue);
    }

    public final SharedPreferences.Editor edit() {
        return this.owner.proofPrefs.edit();
    }
}
