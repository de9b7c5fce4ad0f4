/*
 * Player error callback that reports a failure to MainActivity as PLAYER_ERROR. It only does so
 * while the activity's generation equals the captured one, so errors from an item that has already
 * been left are dropped. With the report it passes the activity's local-playback flag and, when
 * available, the file's byte length.
 */
package widget;

import androidx.media3.common.PlaybackException;

import com.lanleto.signage.MainActivity;

import java.io.File;

public final class ErrorHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int generation;
    public final MainActivity activity;
    public final ScreenMedia item;
    public final File file;

    public ErrorHandler(int generation, MainActivity mainActivity, ScreenMedia item, File file) {
        super(1);
        this.generation = generation;
        this.activity = mainActivity;
        this.item = item;
        this.file = file;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a PlaybackException; any other type fails this cast before the null
        // check runs.
        PlaybackException exception = (PlaybackException) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "error");
        if (this.generation == this.activity.generation) {
            boolean local = this.activity.currentLocal;
            // 실제 파일이 있을 때만 크기를 함께 보고
            Long fileSize = null;
            File mediaFile = this.file;
            // A null file, a missing path or a directory all leave fileSize null.
            if (mediaFile != null && mediaFile.isFile()) {
                fileSize = mediaFile.length();
            }
            this.activity.failed(this.item, exception, local, ErrorKind.PLAYER_ERROR, fileSize);
        }
        return kotlin.Unit.INSTANCE;
    }
}
