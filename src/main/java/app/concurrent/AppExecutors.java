/*
 * Backs a future's state with lock-based compare-and-set on its listener, value and waiter slots,
 * plus unlocked writes to waiter links. It also loads typefaces from font-family resource entries
 * or from font-provider results. A family entry's file is chosen by a weight-and-italic distance
 * and loaded through the inherited createFromResourceFile. A provider result is chosen by
 * findBestFont and read from its content URI into createFromStream.
 */
package app.concurrent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import kiosk.KioskSupport;

public final class AppExecutors extends KioskSupport {
    public static volatile AppExecutors instance;
    // Mode 1 holds a plain lock object; any other mode wraps a mode-1 instance.
    public final Object lockOrDelegate;

    /**
     * Mode 1 makes its own lock object. Any other value builds a second, mode-1 instance and locks
     * on that instance, so new AppExecutors(0) creates two objects.
     */
    public AppExecutors(int mode) {
        super(0);
        switch (mode) {
            case 1:
                this.lockOrDelegate = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                this.lockOrDelegate = new AppExecutors(1);
                return;
        }
    }

    @Override
    public void setNextWaiter(FutureWaiter waiter, FutureWaiter next) {
        waiter.next = next;
    }

    @Override
    public void setWaiterThread(FutureWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    // The compare-and-set members serialise on lockOrDelegate: the plain lock, or the wrapped instance.
    @Override
    public boolean compareAndSetListener(ResolvableFuture future, FutureListener expect, FutureListener update) {
        // Compares by reference, not equals(); on a mismatch the slot is left untouched and false
        // is returned.
        synchronized (lockOrDelegate) {
            if (future.listeners != expect) return false;
            future.listeners = update;
            return true;
        }
    }

    @Override
    public boolean compareAndSetValue(ResolvableFuture future, Object expect, Object update) {
        synchronized (lockOrDelegate) {
            if (future.value != expect) return false;
            future.value = update;
            return true;
        }
    }

    @Override
    public boolean compareAndSetWaiter(ResolvableFuture future, FutureWaiter expect, FutureWaiter update) {
        synchronized (lockOrDelegate) {
            if (future.waiters != expect) return false;
            future.waiters = update;
            return true;
        }
    }

    /** Loads the file entry closest to the requested weight and italic flag, as findBestFont picks. */
    @Override
    public Typeface createFromFamilyEntry(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        FontResourcesParserCompat.FontFileResourceEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (FontResourcesParserCompat.FontFileResourceEntry file : entry.getEntries()) {
            // Distance is twice the weight gap from 400 (or from 700 when BOLD is set), plus 1
            // when the italic flag differs. Weight therefore decides first, and italic only splits
            // equal weights: for BOLD|ITALIC, weight 700 upright scores 1 and weight 600 italic
            // scores 200.
            int distance = Math.abs(file.getWeight() - ((style & Typeface.BOLD) == 0 ? 400 : 700)) * 2 + (file.isItalic() == ((style & Typeface.ITALIC) != 0) ? 0 : 1);
            // The strict comparison keeps the earliest entry among equal distances; an empty entry
            // list leaves best null.
            if (best == null || bestDistance > distance) {
                best = file;
                bestDistance = distance;
            }
        }
        if (best == null) return null;
        return createFromResourceFile(context, resources, best.getResourceId(), best.getFileName(), style);
    }

    /** Loads the best matching font from its content URI through a temporary file. */
    @Override
    public Typeface createFromFonts(Context context, FontsContractCompat.FontInfo[] fonts, int style) {
        // A null or empty array returns null before findBestFont is reached.
        if (fonts == null || fonts.length < 1) return null;
        FontsContractCompat.FontInfo font = findBestFont(fonts, style);
        try (InputStream input = context.getContentResolver().openInputStream(font.getUri())) {
            return input == null ? null : createFromStream(context, input);
        } catch (IOException error) {
            return null;
        }
    }
}
