package com.uc.videomaker.business.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.uc.videomaker.testing.Background;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start (see README): the local server, then the app under Robolectric as its host, through the real
 * VideoMakerApplication and MainActivity (created, resumed, shown and focused, so the main window's startup tasks
 * run). Once the home feed is on the screen it writes what the screen shows to the folder named by start.out
 * (default: start): main.txt, the texts on the screen, and main.png, the window, when Robolectric draws real pixels
 * (its native graphics mode). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainStart {

    @Test
    public void start() throws Exception {
        LocalServer server = MainScreen.startServer(MainScreen.serverData());
        try {
            // A device gives the resumed activity's window the focus, which runs the main window's startup tasks.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            View window = activity.getWindow().getDecorView();
            MainScreen.waitFor(window, () -> MainScreen.shownText(window, "Start Making"));
            // The covers come in after the feed.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }

            Background.waitFor(() -> Background.finishedTasks().contains("image_query_task"));
            System.out.println("startup tasks run: " + Background.finishedTasks());

            File out = new File(System.getProperty("start.out", "start"));
            out.mkdirs();
            List<String> texts = MainScreen.texts(window);
            Files.write(new File(out, "main.txt").toPath(), texts);
            System.out.println(String.join("\n", texts));
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (OutputStream png = new FileOutputStream(new File(out, "main.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                }
            }
            System.out.println("written to " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
