/*
 * Lets the user place a photo inside decorative frames and save the result. onCreate decodes the
 * image named by the intent's PATH extra, shrinks it to fit the screen and keeps it in tempBitmap,
 * which every later edit starts from. Flip and merge show new bitmaps derived from it without
 * changing it, frame buttons only swap the background of linearLayoutCanvas, and undo puts
 * tempBitmap back and clears the frame. Save captures relativeLayoutSave through its drawing cache
 * and writes it to the public Pictures folder. A banner and an interstitial ad are loaded on
 * start, and the interstitial is shown and reloaded after each save and on back.
 */
package com.dortanor.photoframes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class LoveFrames extends AppCompatActivity  implements View.OnClickListener {

    /**
     * The scaled photo set in onCreate; flip, merge and undo all read it, and only onBackPressed
     * clears it.
     */
    Bitmap tempBitmap;
    Bitmap cacheBitmap=null;
    ImageButton btnFrame1,btnFrame2,btnFrame3,btnFrame4,btnFrame5,btnFrame6,btnFrame7,btnFrame8,btnFrame9,btnFrame10,btnUndo,btnSave,btnFlip,btnMerge;
    ImageView imageViewCanvas;

    LinearLayout linearLayoutCanvas;
    /**
     * Holds the last mirrored copy made by mergeWithMirror; nothing else in this class reads it.
     */
    Bitmap mergeBit;
    /**
     * The layout whose drawing cache becomes the saved picture.
     */
    RelativeLayout relativeLayoutSave;


    /**
     * Fits the image inside the display while keeping an aspect ratio taken from its sides rounded
     * up to whole hundreds, and returns a new RGB_565 bitmap of that size. Because both rounded
     * sides are multiples of 100, the gcd is at least 100 and the ratio terms stay small.
     */
    Bitmap scaleDownLargeImageWithAspectRatio(Bitmap image){

        final float accuracy = 0.2f;
        float bestFit = 0 ;

        // Rounding up to hundreds merges nearby ratios: 1234x567 becomes 1300x600, whose gcd is
        // 100, giving a 13:6 ratio.
        int imageHeight = (int) (Math.ceil ((image.getHeight()/100.0))*100) ;
        int imageWidth= (int) (Math.ceil ((image.getWidth()/100.0))*100) ;

        int gcd = BigInteger.valueOf(imageHeight).gcd(BigInteger.valueOf(imageWidth)).intValue();



        int imageVerticalAspectRatio = imageHeight/gcd ;
        int imageHorizontalAspectRatio = imageWidth/gcd ;

        Log.i("scaleDownLargeImageWIthAspectRatio" , "Image Dimensions(W:H): "+imageWidth+":"+imageHeight);
        Log.i("scaleDownLargeImageWIthAspectRatio" , "Image AspectRatio(W:H): "+ imageHorizontalAspectRatio +":"+ imageVerticalAspectRatio);


        int bestFitOutputDimensionsMaxWidth = getWindowManager().getDefaultDisplay().getWidth();
        int bestFitOutputDimensionsMaxHeight = getWindowManager().getDefaultDisplay().getHeight();

        Log.i("scaleDownLargeImageWIthAspectRatio" , "Container dimensions(W:H): "+bestFitOutputDimensionsMaxWidth+":"+bestFitOutputDimensionsMaxHeight);


        // Grow the scaling factor step by step until the aspect-ratio box no longer fits the display,
        // then step back to the last factor that fits
        while (true)
        {
            // With 13:6 on a 1080x1920 display, bestFit climbs in 0.2 steps until 13*bestFit
            // passes 1080 (just above 83), then the else branch takes one step back to about 83.
            if ((imageHorizontalAspectRatio*bestFit) <= (bestFitOutputDimensionsMaxWidth)&& (imageVerticalAspectRatio*bestFit) <= (bestFitOutputDimensionsMaxHeight))
            {
                bestFit +=accuracy ;
            }
            else
            {
                bestFit -= accuracy;
                break;
            }
        }

        // The int casts truncate, so the 13:6 example typically yields about 1079x498, which can
        // differ slightly from the exact rounded ratio.
        int bestFitHeight = (int) ((imageVerticalAspectRatio)*bestFit) ;
        int bestFitWidth = (int) ((imageHorizontalAspectRatio)*bestFit);


        Log.i("scaleDownLargeImageWIthAspectRatio" , "bestFitScalingFactor: "+bestFit);
        Log.i("scaleDownLargeImageWIthAspectRatio" , "bestFitOutPutDimesions(W:H): "+bestFitWidth+":"+bestFitHeight);

        Bitmap bitmap = Bitmap.createScaledBitmap(image, bestFitWidth, bestFitHeight, true);
        // Drawing onto an RGB_565 backdrop drops any alpha channel and uses two bytes per pixel;
        // the intermediate scaled bitmap is no longer referenced afterwards.
        Bitmap backDrop = Bitmap.createBitmap(bestFitWidth,bestFitHeight,Bitmap.Config.RGB_565);
        Canvas can = new Canvas(backDrop);
        can.drawBitmap(bitmap,0,0,null);
        return backDrop;
    }




    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Called once in onCreate and again after every showInterstitial call, so a new ad is loading
     * for the next save or back press.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void showInterstitial() {
        // Does nothing while the ad is still loading or has failed to load, so a save or back
        // press never waits for an ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_love_frames);
        Toolbar toolbar = findViewById(R.id.toolbarLove);


        mAdView = findViewById(R.id.adViewBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Prepare the Interstitial Ad
        mInterstitialAd = new InterstitialAd(LoveFrames.this);
        // The ad unit id has to be set before requestNewInterstitial loads an ad.
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // Request for Ads
        requestNewInterstitial();


        imageViewCanvas=findViewById(R.id.ivCanvasLove);
        linearLayoutCanvas=findViewById(R.id.linearLoveCanvas);
        btnUndo=findViewById(R.id.btnUndoLove);
        btnSave=findViewById(R.id.btnSaveLove);
        relativeLayoutSave=findViewById(R.id.relLove);
        btnFlip=findViewById(R.id.btnFlipLove);
        btnMerge=findViewById(R.id.btnMergeLove);


        btnFrame1 = findViewById(R.id.l1);
        btnFrame2 = findViewById(R.id.l2);
        btnFrame3 = findViewById(R.id.l3);
        btnFrame4 = findViewById(R.id.l4);
        btnFrame5 = findViewById(R.id.l5);
        btnFrame6 = findViewById(R.id.l6);
        btnFrame7 = findViewById(R.id.l7);
        btnFrame8 = findViewById(R.id.l8);
        btnFrame9 = findViewById(R.id.l9);
        btnFrame10 = findViewById(R.id.l10);


        setSupportActionBar(toolbar);
        String path = getIntent().getStringExtra("PATH");

        tempBitmap=new GetFilePath().decodeFile(path);

        tempBitmap = scaleDownLargeImageWithAspectRatio(tempBitmap);

        imageViewCanvas.setImageBitmap(tempBitmap);
        imageViewCanvas.setOnTouchListener(new MultiTouchListener());

        // Moves the frame layout to the end of its parent's child order so it draws above its
        // siblings.
        linearLayoutCanvas.bringToFront();
        setClickListeners();


    }


    private void setClickListeners() {
        btnFrame1.setOnClickListener(this);
        btnFrame2.setOnClickListener(this);
        btnFrame3.setOnClickListener(this);
        btnFrame4.setOnClickListener(this);
        btnFrame5.setOnClickListener(this);
        btnFrame6.setOnClickListener(this);
        btnFrame7.setOnClickListener(this);
        btnFrame8.setOnClickListener(this);
        btnFrame9.setOnClickListener(this);
        btnFrame10.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnFlip.setOnClickListener(this);
        btnMerge.setOnClickListener(this);
    }


    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;
    /**
     * Returns a new bitmap mirrored by a -1 scale on one axis, or null for any type other than the
     * two constants; src itself is not modified.
     */
    public Bitmap flipImage(Bitmap src, int type) {
        Matrix matrix = new Matrix();

        if(type == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);

        }else if(type == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);

        } else {
            return null;
        }

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId())
        {

            case R.id.l1:
                // Frame buttons only set the frame layout's background; the bitmap shown in the
                // image view stays as it is.
                linearLayoutCanvas.setBackgroundResource(R.drawable.l1);
                break;

            case R.id.l2:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l2);
                break;


            case R.id.l3:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l3);
                break;

            case R.id.l4:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l4);
                break;
            case R.id.l5:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l5);
                break;
            case R.id.l6:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l6);
                break;
            case R.id.l7:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l7);
                break;

            case R.id.l8:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l8);
                break;

            case R.id.l9:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l9);
                break;

            case R.id.l10:
                linearLayoutCanvas.setBackgroundResource(R.drawable.l10);
                break;

            case R.id.btnUndoLove:
                // Restores the unflipped, unmerged tempBitmap and replaces the frame with the
                // trans drawable.
                imageViewCanvas.setImageBitmap(tempBitmap);
                linearLayoutCanvas.setBackgroundResource(R.drawable.trans);
                break;

            case R.id.btnSaveLove:
                // The picture is written before the ad is shown, and a new interstitial is
                // requested right after so the next save has one loading.
                createExternalStoragePublicPicture();
                showInterstitial();
                requestNewInterstitial();
                break;

            case R.id.btnFlipLove:
                // Flipping always starts from tempBitmap, so pressing it twice shows the same
                // mirrored image rather than returning to the original.
                Bitmap bm = flipImage(tempBitmap, FLIP_HORIZONTAL);
                imageViewCanvas.setImageBitmap(bm);
                break;

            case R.id.btnMergeLove:
                mergeWithMirror();
                break;
        }
    }


    /**
     * Draws tempBitmap and its horizontal mirror side by side on a new canvas and shows the
     * result; a 1079x498 photo gives 2158x498. onClick ignores the returned bitmap.
     */
    private Bitmap mergeWithMirror(){
        Bitmap mirror = flipImage(tempBitmap, FLIP_HORIZONTAL);
        mergeBit=mirror;
        Bitmap original = tempBitmap;


        int w = original.getWidth() + mirror.getWidth();
        int h;
        // The mirror has the original's size, so with equal heights either branch gives the same
        // h.
        if(original.getHeight() >= mirror.getHeight())
        {
            h = original.getHeight();
        }
        else{
            h = mirror.getHeight();
        }
        Bitmap.Config config = original.getConfig();
        // Bitmap.getConfig can return null for formats without a public Config, in which case
        // ARGB_8888 is used.
        if(config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, config);
        Canvas newCanvas = new Canvas(newBitmap);

        newCanvas.drawBitmap(original, 0, 0, null);
        // Offsetting by the original's width places the mirror directly to its right with no gap
        // or overlap.
        newCanvas.drawBitmap(mirror, original.getWidth(), 0, null);
        imageViewCanvas.setImageBitmap(newBitmap);
        return newBitmap;

    }

    /**
     * The bitmap comes from the view's drawing cache, so it is held by the view as well as kept in
     * the cacheBitmap field.
     */
    protected Bitmap convertToBitmap(View v)
    {

        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        v.buildDrawingCache();
        cacheBitmap =v.getDrawingCache();
        return cacheBitmap;
    }


    void createExternalStoragePublicPicture()
    {

        // Captures relativeLayoutSave exactly as it is currently drawn on screen.
        Bitmap bitmap = convertToBitmap(relativeLayoutSave);
        // Create a path where we will place our picture in the
        // user's public pictures directory.
        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "/Photo_Frames_AI");

        // The millisecond timestamp gives each save its own file name, so earlier saves are kept
        // unless two land in the same millisecond.
        File file = new File(path, "image"+System.currentTimeMillis() + ".png");
        try {

            // Make sure the Pictures directory exists.
            path.mkdirs();
            FileOutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // Runs when the scan finishes and only logs the path and the content Uri
                        // the scanner assigned.
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            // Reached only when writing succeeded; an IOException skips this toast and is just
            // logged below.
            Toast.makeText(this, "Image Stored In Gallery in Photo_Frames_AI", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default; the bitmap is released after that
        // call.
        super.onBackPressed();

        if(tempBitmap!=null && !tempBitmap.isRecycled())
        {
            // The view's bitmap is cleared before recycle so the view never tries to draw a
            // recycled bitmap.
            imageViewCanvas.setImageBitmap(null);
            tempBitmap.recycle();
            tempBitmap=null;
        }

        // The interstitial is shown only if already loaded, then another is requested as after a
        // save.
        showInterstitial();
        requestNewInterstitial();
    }
}
