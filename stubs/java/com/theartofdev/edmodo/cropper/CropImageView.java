// Stand-in for Android-Image-Cropper's CropImageView (not served here): only the option enums the app passes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }
}
