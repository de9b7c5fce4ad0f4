/*
 * Keeps the last uncaught crash of the player until it has been reported. install() wraps the
 * default uncaught-exception handler: the crash is written synchronously (the process is about to
 * die) and the previous handler then runs as before. pending() gives the stored text or null;
 * KioskSupport.reportRuntimeDiagnostics sends it as android_previous_crash and calls clear() once
 * the server accepted it.
 */
package com.lanleto.signage

import android.content.Context
import android.util.Log

object CrashDiagnostic {
    private const val PREFS = "lanleto_crash_diagnostic"
    private const val KEY = "pending"

    @JvmStatic
    fun install(context: Context) {
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installing twice would record each crash twice and chain the handler to itself.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(appContext, previous))
    }

    @JvmStatic
    fun record(context: Context, thread: Thread, error: Throwable) {
        val text = "${System.currentTimeMillis()} thread=${thread.name}\n${Log.getStackTraceString(error)}"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, text.take(4000)).commit()
    }

    @JvmStatic
    fun pending(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    @JvmStatic
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit()
    }

    private class Handler(
        val context: Context,
        val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            try { record(context, thread, error) } catch (ignored: Throwable) {}
            previous?.uncaughtException(thread, error)
        }
    }
}
