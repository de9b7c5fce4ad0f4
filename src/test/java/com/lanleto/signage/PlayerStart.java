package com.lanleto.signage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInServer;
import widget.PlayerSync;

/**
 * The start runner, not a test (its name does not end in Test): serves the stand-in on a folder,
 * launches MainActivity as the launcher does and lets it run in real time, printing the text the
 * screen shows whenever it changes and each new player-log row; at the end it saves a PNG of the
 * window. It is only the host; the app does everything else.
 * <pre>mvn -o test -Dtest=PlayerStart -Dstart.folder=/tmp/standin -Dstart.seconds=30 [-Dstart.png=FILE]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = RenamingOs.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        Path folder = Paths.get(System.getProperty("start.folder", "standin")).toAbsolutePath();
        long seconds = Long.parseLong(System.getProperty("start.seconds", "30"));
        Path png = Paths.get(System.getProperty("start.png", folder.resolve("screen.png").toString())).toAbsolutePath();
        Files.createDirectories(folder);
        StandInServer server = StandInServer.start(folder);
        ActivityController<MainActivity> controller = null;
        long begun = System.currentTimeMillis();
        try {
            say(begun, "stand-in server on " + folder + "; player runs " + seconds + " s");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            controller = Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume().visible();
            MainActivity activity = controller.get();
            String screen = null;
            Set<String> rows = new HashSet<>();
            long clock = System.currentTimeMillis();
            while (clock < begun + seconds * 1000) {
                String shown = String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
                if (!shown.equals(screen)) say(begun, "screen: " + (shown.isEmpty() ? "(no text)" : shown));
                screen = shown;
                JSONArray log = PlayerSync.logger.readLog(activity);
                for (int i = 0; i < log.length(); i++) {
                    JSONObject row = log.optJSONObject(i);
                    if (row != null && rows.add(row.toString()))
                        say(begun, "log: " + row.optString("ts") + " " + row.optString("level") + " " + row.optString("msg"));
                }
                Thread.sleep(100);
                long now = System.currentTimeMillis();
                // The main looper's clock follows the wall clock, so postDelayed tasks fire on time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                clock = now;
            }
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream(png.toFile())) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say(begun, "picture of the window (" + picture.getWidth() + "x" + picture.getHeight() + "): " + png);
        } finally {
            if (controller != null) controller.pause().stop().destroy();
            server.close();
        }
    }

    /** The text of every shown TextView (Buttons included) under view, in drawing order. */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static void say(long begun, String line) {
        System.out.printf("[%6.1fs] %s%n", (System.currentTimeMillis() - begun) / 1000.0, line);
    }
}
