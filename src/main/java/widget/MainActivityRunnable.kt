/*
 * Runs one deferred player or zone step when its handler delay ends. Kinds 0 to 3 expect a
 * MainActivity and any other kind expects a ZoneController, so a mismatched pairing fails with
 * ClassCastException.
 */
package widget

import com.lanleto.signage.MainActivity

// Delayed callbacks for MainActivity and ZoneController, selected by kind;
// the stored generation lets callbacks from an outdated run be ignored.
internal class MainActivityRunnable(
    private val generation: Int,
    private val kind: Int,
    private val target: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> MainActivity.advanceAfterImageTimeout(generation, target as MainActivity)
            1 -> MainActivity.advanceOnDecodeFailure(generation, target as MainActivity)
            2 -> {
                val player = target as MainActivity
                // Stale callbacks are dropped: one posted with generation 5 does nothing once the
                // player has moved to 6. It also does nothing when currentLocal is already true.
                if (generation != player.generation || player.currentLocal) return
                PlayerSync.logger.appendLog(player, "info", "video switched to verified local file at loop boundary")
                player.playCurrent()
            }
            3 -> {
                val player = target as MainActivity
                if (generation != player.generation) return
                player.nextItem()
            }
            else -> {
                val zone = target as ZoneController
                if (generation != zone.runCount) return
                zone.next()
            }
        }
    }
}
