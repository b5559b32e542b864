package com.taltenor.poslovi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ImageUtil {

    /**
     * The contact's photo, or null when the contact has none or it can't be read.
     */
    public static Bitmap getContactBitmapFromURI(Context context, Uri photoUri) {
        if (photoUri == null) {
            return null;
        }
        try (InputStream input = context.getContentResolver().openInputStream(photoUri)) {
            return input == null ? null : BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }
}
