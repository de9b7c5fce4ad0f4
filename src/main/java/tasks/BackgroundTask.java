/*
 * Builds a small JSON body from the widget config and the choice, posts it with 8-second connect
 * and read timeouts, and reports any non-2xx status or thrown error to PlayerSync.logger, using
 * the renderer's root view context.
 */
package tasks;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import widget.PlayerSync;
import widget.WidgetRenderer;

/**
 * Started on its own thread for a poll vote: sends the question and the chosen option to the
 * server's public widget endpoint. The local count is already stored, so a failure is only logged.
 */
public final class BackgroundTask implements Runnable {
    public final WidgetRenderer renderer;
    public final String choice;
    public final JSONObject config;
    public final int mode;

    public BackgroundTask(WidgetRenderer renderer, String choice, JSONObject config, int mode) {
        this.renderer = renderer;
        this.choice = choice;
        this.config = config;
        this.mode = mode;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            // A config without "question" still sends that key, through optString's fallback.
            byte[] body = new JSONObject().put("question", config.optString("question"))
                    .put("choice", choice).toString().getBytes(kotlin.text.Charsets.UTF_8);
            connection = (HttpURLConnection) new URL("https://displays.example/api/public/widgets/poll/vote").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The stream is closed before getResponseCode reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 302 or 500, is logged with its code.
            if (status < 200 || status > 299) {
                PlayerSync.logger.appendLog(renderer.root.getContext(), "warn", "poll vote HTTP " + status);
            }
        } catch (Exception error) {
            // Only the class name is logged, for example SocketTimeoutException after the 8 s
            // limit.
            PlayerSync.logger.appendLog(renderer.root.getContext(), "warn", "poll vote " + error.getClass().getSimpleName());
        } finally {
            // Runs on every path; connection is still null when openConnection throws.
            if (connection != null) connection.disconnect();
        }
    }
}
