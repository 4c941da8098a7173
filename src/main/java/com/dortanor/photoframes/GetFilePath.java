package com.dortanor.photoframes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GetFilePath {

    // Decodes the image file at path; null when it can't be read as an image.
    public Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
