/*
 * Starts LoveFrames before each test on a generated photo, red on the left and blue on the right,
 * so that reading pixels shows whether an image was mirrored. The tests press buttons and check
 * the results by reading the shown bitmap, drawing views, or inspecting the saved file, the media
 * scanner and toasts. Helpers build multi-pointer touch events, and one puts an already loaded
 * interstitial into the activity's private ad field by reflection.
 */
package com.dortanor.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics makes Canvas drawing produce real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveFramesTest {

    /**
     * The photo file lives here and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LoveFrames activity;
    /**
     * The folder the save tests inspect; start() only names it and does not create it.
     */
    private File album;

    /** Starts LoveFrames as the host does, on a 200x100 photo: left half red, right half blue. */
    @Before
    public void start() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas canvas = new Canvas(photo);
        // The clip limits the next fill to x 100..199, so only the right half turns blue.
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        File file = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("PATH", file.getPath());
        activity = Robolectric.buildActivity(LoveFrames.class, intent).setup().get();
        // The save tests expect the activity to write its pictures into this folder.
        album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo_Frames_AI");
    }

    /**
     * Fails with a ClassCastException if the view does not hold a BitmapDrawable.
     */
    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivCanvasLove)).getDrawable()).getBitmap();
    }

    /** An interstitial that has loaded, as the ad server would hand it in; a new load drops it. */
    private static class LoadedAd extends InterstitialAd {
        /**
         * loaded starts true so the activity finds the ad ready; shown records whether show() was
         * called.
         */
        boolean loaded = true, shown;
        LoadedAd(Context context) { super(context); }
        @Override public void loadAd(AdRequest request) { loaded = false; }
        @Override public boolean isLoaded() { return loaded; }
        @Override public void show() { shown = true; }
    }

    private LoadedAd loadedAd() throws Exception {
        LoadedAd ad = new LoadedAd(activity);
        // getDeclaredField throws if the field is renamed, which makes every test that uses this
        // helper fail.
        Field field = LoveFrames.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        field.set(activity, ad);
        return ad;
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensPhotoFittedToDisplayUnderToolbar() {
        // The default display is 320x470: the 2:1 photo is fitted to its width, in steps of 0.2.
        assertEquals(319, shown().getWidth());
        assertEquals(159, shown().getHeight());
        // The activity must have installed its toolbar as the support action bar.
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void frameButtonLaysItsFrameOverThePhoto() {
        View save = activity.findViewById(R.id.relLove);
        Bitmap before = drawn(save);
        press(R.id.l3);
        Bitmap after = drawn(save);

        // The left edge of the photo is red until the frame's yellow border covers it.
        int y = save.getHeight() / 2;
        assertEquals(Color.RED, before.getPixel(2, y));
        // Column 2 at mid-height lies inside the frame border that l3 adds.
        assertEquals(0xFFFDD835, after.getPixel(2, y));
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void dragMovesAndPinchScalesAndTurnsThePhoto() {
        View photo = activity.findViewById(R.id.ivCanvasLove);
        // Drag from (10,10) to (40,30): the listener adds deltas 30 and 20 to a translation that
        // was 0; UP is not a move, so it changes nothing.
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 40, 30);
        touch(photo, MotionEvent.ACTION_UP, 40, 30);
        assertEquals(30, photo.getTranslationX(), 0.01);
        assertEquals(20, photo.getTranslationY(), 0.01);

        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index 1 goes in the action's index bits; with the count changing from 1 to
        // 2, the listener only records span 10 and angle 0.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 110, 100);
        // The second finger goes from 10 px right of the first to 20 px below it.
        touch(photo, MotionEvent.ACTION_MOVE, 100, 100, 100, 120);
        // Span 10 becomes 20, so the scale is 1*20/10 = 2; the angle goes from atan2(0,10)=0° to
        // atan2(20,0)=90°, so the rotation becomes 90.
        assertEquals(2, photo.getScaleX(), 0.01);
        assertEquals(90, photo.getRotation(), 0.01);
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, so an odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // A time of 0, precision 1 and zero state, device, edge, source and flags are enough for
        // the listener, which reads only coordinates and counts.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Fails unless the event is consumed, which shows that a touch handler is attached to the
        // view.
        assertTrue(view.dispatchTouchEvent(event));
        event.recycle();
    }

    @Test
    public void flipShowsThePhotoMirroredLeftRight() {
        press(R.id.btnFlipLove);
        Bitmap bitmap = shown();
        assertEquals(319, bitmap.getWidth());
        // After mirroring, the left part at x=40 is blue and the right part at x=280 is red.
        assertEquals(Color.BLUE, bitmap.getPixel(40, 80));
        assertEquals(Color.RED, bitmap.getPixel(280, 80));
    }

    @Test
    public void flipImageMirrorsTopBottomVerticallyAndKnowsNoOtherType() {
        Bitmap src = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.RED);
        src.setPixel(0, 1, Color.BLUE);
        Bitmap flipped = activity.flipImage(src, LoveFrames.FLIP_VERTICAL);
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        assertEquals(Color.RED, flipped.getPixel(0, 1));
        // A type other than the flip constants gives null.
        assertNull(activity.flipImage(src, 0));
    }

    @Test
    public void mergeSetsTheMirrorOnTheRight() {
        press(R.id.btnMergeLove);
        Bitmap bitmap = shown();
        // 638 = 2 × 319: the fitted photo and its mirror lie side by side at the same height, with
        // the mirror starting at x=319.
        assertEquals(638, bitmap.getWidth());
        assertEquals(159, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(40, 80));
        assertEquals(Color.BLUE, bitmap.getPixel(280, 80));
        assertEquals(Color.BLUE, bitmap.getPixel(360, 80));
        assertEquals(Color.RED, bitmap.getPixel(600, 80));
    }

    @Test
    public void undoBringsBackTheOriginalWithoutFrame() {
        press(R.id.l3);
        press(R.id.btnFlipLove);
        press(R.id.btnUndoLove);
        // Same object, not an equal copy: undo shows the kept original bitmap itself.
        assertSame(activity.tempBitmap, shown());
        ColorDrawable frame = (ColorDrawable) activity.findViewById(R.id.linearLoveCanvas).getBackground();
        // Undo also resets the frame background to transparent.
        assertEquals(Color.TRANSPARENT, frame.getColor());
    }

    @Test
    public void saveWritesTheFramedPictureAsJpegAndScansIt() throws Exception {
        // The ad is put in before saving so the test can see that saving shows it.
        LoadedAd ad = loadedAd();
        press(R.id.l3);
        press(R.id.btnSaveLove);
        assertTrue(ad.shown);
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // The name is "image", digits, ".png".
        assertTrue(saved[0].getName().matches("image\\d+\\.png"));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // FF D8 is the JPEG start-of-image marker, so the content is JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The saved path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].toString()));
        assertEquals("Image Stored In Gallery in Photo_Frames_AI", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveOnlyLogsWhenTheFolderCannotBeMade() throws Exception {
        // With the parent present, a plain file can take the folder's name and so stop the folder
        // from being made.
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        press(R.id.btnSaveLove);
        // Save left the blocking file in place.
        assertTrue(album.isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesAndRecyclesThePhoto() throws Exception {
        LoadedAd ad = loadedAd();
        // A reference is kept because back clears the field.
        Bitmap photo = activity.tempBitmap;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(photo.isRecycled());
        assertNull(activity.tempBitmap);
        assertTrue(ad.shown);
        // The screen may still be drawn while it closes.
        drawn(activity.findViewById(R.id.relLove));
    }
}
