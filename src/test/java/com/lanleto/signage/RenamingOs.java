package com.lanleto.signage;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's Os.rename does nothing; this one renames, as the device's does (MediaCache publishes through it). */
@Implements(Os.class)
public class RenamingOs {
    @Implementation
    public static void rename(String from, String to) throws ErrnoException {
        if (!new File(from).renameTo(new File(to))) throw new ErrnoException("rename", OsConstants.EIO);
    }
}
