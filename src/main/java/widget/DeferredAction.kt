/*
 * Packs two unrelated callbacks into one two-argument function object. The private constructor
 * stores a mode together with an untyped host and holder, and invoke casts them back according to
 * that mode, so each public constructor must be paired with the arguments its branch expects.
 */
package widget

import android.system.Os
import com.lanleto.signage.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

// Mode 0 reports a command result; mode 1 renames a file only while the request is still current.
class DeferredAction private constructor(
    val mode: Int,
    val requestId: Long,
    val host: Any,
    val holder: Any,
) : (Any?, Any?) -> Any? {
    constructor(activity: MainActivity, requestId: Long, command: RemoteCommand) :
        this(0, requestId, activity, command)

    constructor(cache: MediaCache, requestId: Long, outcome: Ref.BooleanRef) :
        this(1, requestId, cache, outcome)

    /**
     * Both arguments are cast unchecked. Mode 0 returns Unit, and mode 1 returns whether the
     * rename happened.
     */
    override fun invoke(from: Any?, to: Any?): Any? = when (mode) {
        0 -> {
            val success = from as Boolean
            val resultText = to as String
            (host as MainActivity).inFlightScreenshots.remove((holder as RemoteCommand).id)
            host.sendResult(requestId, holder, success, resultText)
            Unit
        }

        else -> {
            val targetFromFile = from as File
            val finalFile = to as File
            val cache = host as MediaCache
            val outcome = holder as Ref.BooleanRef
            // Holding the cache's monitor keeps the currency check and the rename together against
            // other blocks that synchronize on the same cache.
            synchronized(cache) {
                if (!cache.tenantGate.isCurrent(requestId)) {
                    // A superseded request is flagged through the shared BooleanRef, so the caller
                    // can tell it apart from a failed rename, since both return false.
                    outcome.element = true
                    false
                } else {
                    try {
                        // Os.rename throws ErrnoException on failure, and the catch turns that, or
                        // any other exception, into false.
                        Os.rename(targetFromFile.absolutePath, finalFile.absolutePath)
                        true
                    } catch (_: Exception) {
                        false
                    }
                }
            }
        }
    }
}
