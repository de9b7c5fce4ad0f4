package dbg;
import android.content.Context;
import android.graphics.Bitmap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widget.*;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
  @Test public void t() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ScreenMedia item = new ScreenMedia("w", "widget", null, 10, null, null, null, "web", new JSONObject().put("url", "https://dash.example/"), null);
    WidgetCache cache = new WidgetCache(app);
    System.out.println("key=" + cache.keyFor(item));
    Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    System.out.println("compress=" + b.compress(Bitmap.CompressFormat.JPEG, 85, o) + " size=" + o.size());
    System.out.println("save=" + cache.save(item, b));
    String k = cache.keyFor(item);
    System.out.println("img=" + cache.imageFile(k).length() + " meta=" + new String(java.nio.file.Files.readAllBytes(cache.metaFile(k).toPath())));
    System.out.println("fresh=" + cache.isFresh(item));
  }
}
