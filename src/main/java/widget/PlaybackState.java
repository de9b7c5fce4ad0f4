/*
 * Value object pairing the active and previous ScreenMedia lists, compared by list contents.
 */
package widget;

import java.util.List;
import java.util.Objects;

public final class PlaybackState {

    public final List<ScreenMedia> active;

    public final List<ScreenMedia> previous;

    public PlaybackState(List<ScreenMedia> active, List<ScreenMedia> previous) {
        this.active = active;
        this.previous = previous;
    }

    @Override
    public final String toString() {
        return "State(active=" + active + ", previous=" + previous + ")";
    }

    @Override
    public final int hashCode() {
        // Both lists must be non-null here, while equals tolerates nulls through Objects.equals.
        // The 31 multiplier makes swapping the two lists change the hash.
        int result = active.hashCode();
        result = 31 * result + previous.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlaybackState)) return false;
        PlaybackState otherState = (PlaybackState) other;
        if (!Objects.equals(active, otherState.active)) return false;
        if (!Objects.equals(previous, otherState.previous)) return false;
        return true;
    }
}
