// Stand-in for Android-Image-Cropper's CropImage (not served here), with the app's added allIntentUsing and
// setAllIntents (either one true also offers the camera): starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * setGuidelines and setCropShape are ignored, so no guidelines are drawn and the crop is always a
 * centred rectangle, while the real library draws them and lets the user move and resize the crop
 * window.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_ERROR = "cropError";

    public static boolean allIntentUsing;

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) { return this; }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) { return this; }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            intent.putExtra("quality", quality);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            intent.putExtra("width", width).putExtra("height", height);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            intent.putExtra("aspectX", x).putExtra("aspectY", y);
            return this;
        }

        public ActivityBuilder setAllIntents(boolean allIntents) {
            intent.putExtra("allIntents", allIntents);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            intent.putExtra("allIntents", intent.getBooleanExtra("allIntents", true) || allIntentUsing);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() { return uri; }

        public Exception getError() { return error; }
    }
}
