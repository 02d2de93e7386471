/*
 * Launches the screen and prints its title, the text of each attached list row, the current track
 * and its time, then draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.renvafen.maqarit18;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the screen as Android would and shows what it shows. Run it with
 * mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void start() throws Exception {
        // The hardware path draws each view where the layout put it.
        System.setProperty("robolectric.screenshot.hwrdr.native", "true");
        // Host.launch supplies the running screen.
        Audio469695 screen = Host.launch().get();
        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the layout attached are children, so rows off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Track: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());

        View root = screen.getWindow().getDecorView();
        // The size comes from the finished layout; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect; the target directory has
            // to exist already.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
