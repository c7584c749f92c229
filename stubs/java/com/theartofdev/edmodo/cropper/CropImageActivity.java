// Stand-in for Android-Image-Cropper's CropImageActivity (not served here): picks an image (gallery, plus the
// camera when all intents are asked for), crops its centre to the aspect ratio, scales it down to the requested
// size and returns the JPEG file's Uri; failures return CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No crop screen is shown: once an image is picked, its centre is cut to the aspect ratio at once
 * and saved as a JPEG in the cache directory, while the real CropImageActivity lets the user move
 * and resize the crop window first. The result Intent holds only the file Uri or the error,
 * without the original image Uri, crop rectangle and rotation that the real result carries.
 */
public class CropImageActivity extends Activity {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, null);
        if (getIntent().getBooleanExtra("allIntents", true)) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        try {
            startActivityForResult(chooser, PICK);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Bitmap source = data.getData() != null ? decode(data.getData()) : (Bitmap) data.getExtras().get("data");
            if (source == null) throw new IOException("Cannot read the image");
            Intent options = getIntent();
            int width = source.getWidth(), height = source.getHeight();
            int aspectX = options.getIntExtra("aspectX", 0), aspectY = options.getIntExtra("aspectY", 0);
            if (aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) width = height * aspectX / aspectY;
                else height = width * aspectY / aspectX;
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            int maxWidth = options.getIntExtra("width", 0), maxHeight = options.getIntExtra("height", 0);
            float ratio = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : (float) width / height;
            int outWidth = Math.min(maxWidth, Math.round(maxHeight * ratio));
            if (maxWidth > 0 && maxHeight > 0 && outWidth < width) {
                cropped = Bitmap.createScaledBitmap(cropped, outWidth, Math.max(1, Math.round(outWidth / ratio)), true);
            }
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, options.getIntExtra("quality", 90), out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            fail(e);
        }
    }

    // Decodes with a power-of-two sample size that keeps both sides at least the requested size.
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int wanted = Math.max(getIntent().getIntExtra("width", 0), getIntent().getIntExtra("height", 0));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (wanted > 0 && Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= wanted) options.inSampleSize *= 2;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void fail(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
