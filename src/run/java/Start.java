/*
 * Runs the whole app in Robolectric with native graphics, on a fixed hdpi phone-sized screen, as a
 * single test. It starts the server, brings the app to its map screen through Phone.map, and
 * prints the visible view tree's texts depth first. It then draws the decor view into a bitmap and
 * writes it as a PNG before stopping the server.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.kostas.iqtaxi.Phone;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start (README): runs the app as a phone would against the stand-in server on 8088
 * (-Dapi=legacy: legacy API only): launch, sign in, a GPS fix; then prints the screen's texts and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The second argument selects the new API; any api value other than "legacy", including
        // none at all, gives true.
        StandInServer server = StandInServer.start(8088, !"legacy".equals(System.getProperty("api")));
        Activity app = Phone.map();
        View screen = app.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size; native graphics mode is what makes draw
        // produce real pixels here.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
