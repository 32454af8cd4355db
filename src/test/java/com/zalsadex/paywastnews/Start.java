package com.zalsadex.paywastnews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.view.FeedTopItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: the stand-in news server comes up, the launcher starts the app and the
 * user grants the location question; once the feed is shown its titles are printed and the screen
 * is saved to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Launcher.server();
        MainActivity activity = Launcher.launch();
        ListView list = Launcher.feed(activity);
        FeedTopItem top = Launcher.topItem(activity);
        Launcher.waitFor(() -> top.getNews() != null);
        Launcher.waitFor(() -> false); // ten seconds, while the posters arrive

        System.out.println("Top item: " + (top.getNews() == null ? "(none)" : top.getNews().title));
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            System.out.println("  " + ((News) list.getItemAtPosition(i)).title);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
