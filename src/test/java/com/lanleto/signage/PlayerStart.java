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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * Start runner (not a test): serves the stand-in on -Dstart.folder, launches MainActivity as the
 * launcher does and runs it in real time for -Dstart.seconds, printing the screen's text and the
 * player log as they change; saves the window as start.folder/screen.png at the end.
 * mvn -o test -Dtest=PlayerStart -Dstart.folder=DIR -Dstart.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerStart {
    @Test
    public void run() throws Exception {
        Path folder = Paths.get(System.getProperty("start.folder", "start"));
        long seconds = Long.getLong("start.seconds", 60L);
        StandInServer server = StandInServer.start(folder);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume().visible();
            MainActivity activity = controller.get();
            String screen = "";
            int logged = 0;
            for (long tenths = 0; tenths <= seconds * 10; tenths++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                List<String> texts = new ArrayList<>();
                collect(activity.getWindow().getDecorView(), texts);
                String now = String.join(" | ", texts);
                if (!now.equals(screen)) System.out.printf("[%6.1fs] screen: %s%n", tenths / 10.0, screen = now);
                JSONArray rows = PlayerSync.logger.readLog(activity);
                for (int i = Math.max(logged, Math.max(0, rows.length() - 120)); i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    System.out.printf("[%6.1fs] log %s %s%n", tenths / 10.0, row.optString("level"), row.optString("msg"));
                }
                logged = rows.length();
            }
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(folder.resolve("screen.png").toFile())) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + folder.resolve("screen.png"));
            controller.pause().stop().destroy();
        } finally {
            server.close();
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
