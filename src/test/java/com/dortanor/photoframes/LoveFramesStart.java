/*
 * Starts LoveFrames under Robolectric with the file named by the "photo" property passed as the
 * PATH extra, then clicks each view whose id name is listed in "press". Afterwards it draws the
 * whole window into a PNG at "screen" (default screen.png), copies every picture in
 * Pictures/Photo_Frames_AI next to that PNG, and prints the paths and the latest toast text.
 */
package com.dortanor.photoframes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays Android's part in starting LoveFrames, as
 * mvn -q test -Dtest=LoveFramesStart -Dphoto=FILE [-Dpress=ID,ID,...] [-Dscreen=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveFramesStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("PATH", System.getProperty("photo"));
        LoveFrames activity = Robolectric.buildActivity(LoveFrames.class, intent).setup().get();
        // With no "press" property the split yields one empty name, which the check below skips;
        // so does an empty entry such as in "a,,b".
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                // Each name is looked up as an "id" resource in the app's own package.
                activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
                // Running the main looper's queued tasks lets whatever the click posted finish
                // before the next press or the screenshot.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        File screen = new File(System.getProperty("screen", "screen.png")).getAbsoluteFile();
        View decor = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout that setup() ran.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(screen)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen);

        // listFiles gives null when the folder does not exist, which the next line turns into an
        // empty loop.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo_Frames_AI").listFiles();
        for (File picture : saved == null ? new File[0] : saved) {
            // Copies keep their names and overwrite files left by earlier runs.
            File kept = new File(screen.getParentFile(), picture.getName());
            Files.copy(picture.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("saved: " + kept);
        }
        // Prints "toast: null" when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
