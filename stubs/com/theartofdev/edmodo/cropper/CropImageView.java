/*
 * Replacement for Android-Image-Cropper's view (no registry here serves that library): only the
 * guidelines setting that this app passes.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
