// Host stand-in: the README's start. Robolectric launches MainActivity with the stand-in server
// running, waits until the home list has loaded, saves a screenshot and prints the titles shown.
package stubhost;

import stubserver.AppRunner;
import stubserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.bean.Goods;
import com.syverel.app.hybrid.ui.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.xListView);
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter() == null || list.getAdapter().getCount() <= 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the home list did not load");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        com.plattysoft.ui.ListAsGridBaseAdapter grid = (com.plattysoft.ui.ListAsGridBaseAdapter) adapter;
        for (int i = 0; i < grid.getItemCount(); i++) {
            System.out.println(((Goods) grid.getItem(i)).getTitle());
        }
    }
}
