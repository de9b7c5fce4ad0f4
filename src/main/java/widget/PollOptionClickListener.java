/*
 * Click handler for one choice button of a widget. For a poll it tallies the vote locally and
 * hands it to a new thread. For any other kind it shows the choice in the title view.
 */
package widget;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import tasks.BackgroundTask;

public final class PollOptionClickListener implements View.OnClickListener {
    public final String kind;
    public final JSONObject config;
    public final String choice;
    public final SharedPreferences prefs;
    public final TextView title;
    public final WidgetRenderer owner;

    public PollOptionClickListener(String kind, JSONObject config, String choice, SharedPreferences prefs, TextView title, WidgetRenderer owner) {
        this.kind = kind;
        this.config = config;
        this.choice = choice;
        this.prefs = prefs;
        this.title = title;
        this.owner = owner;
    }

    public final void onClick(View view) {
        String kind = this.kind;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(kind, "$kind");
        JSONObject config = this.config;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(config, "$config");
        String choice = this.choice;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(choice, "$choice");
        TextView title = this.title;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "$title");
        WidgetRenderer owner = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
        
        if (kind.equals("poll")) {
            // Votes are counted per question and choice under the key question:choice. A second
            // tap on Yes for Lunch? moves Lunch?:Yes from 1 to 2, and apply writes asynchronously.
            String key = config.optString("question") + ":" + choice;
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
            // The mode-6 BackgroundTask gets the renderer, choice and config, and runs on its own
            // thread, off the click thread.
            new Thread(new BackgroundTask(owner, choice, config, 6)).start();
        } else {
            title.setText(choice);
        }
    }
}
