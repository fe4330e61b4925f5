/*
 * Computes decode sample sizes and display scale factors for an image against a target size. They
 * are bounded by a square maximum bitmap size that is fixed at class load from the GL max texture
 * size and is never below 2048. computeSampleSize chooses a first sample from the scale type,
 * clamps it to at least 1, then raises it through computeMaxSampleSizeFor until the sampled image
 * fits that maximum.
 */
package app.imageloader;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public abstract class ImageSizeUtils {

    /** Defines Android OpenGL ES max bitmap size for majority of devices */
    private static ImageSize maxBitmapSize;
    static {
        // glGetIntegerv fills the one-element array; any reported value under 2048, including 0,
        // is raised to 2048, and that value caps both dimensions.
        int[] maxTextureSize = new int[1];
        // Get max texture size from GL
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize , 0);
        // Use at least 2048
        int maxOpenGl = Math.max(maxTextureSize[0], 2048);
        maxBitmapSize = new ImageSize(maxOpenGl, maxOpenGl);
    }

    public static int computeSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        final int width = imageSize.getWidth();
        final int height = imageSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    // Example, 4000x3000 into 500x500: the halves are 2000x1500, and scale doubles
                    // 1, 2, 4, stopping once both halves divided by it are at most the target,
                    // giving 4.
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
                        scale *= 2;
                    }
                } else {
                    // Largest integer ratio, so the decoded image fits inside the target:
                    // 4000x3000 into 500x500 gives max(8, 6) = 8; a target bigger than the image
                    // gives 0, which is clamped to 1 below.
                    scale = Math.max(width / targetWidth, height / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    // With && the loop stops once either half fits, so both sides stay at least
                    // the target size: 4000x1000 into 500x500 has halves 2000x500, and scale stays
                    // 1.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
                        scale *= 2;
                    }
                } else {
                    // Smallest ratio, so the image still covers the target: 4000x1000 into 500x500
                    // gives min(8, 2) = 2.
                    scale = Math.min(width / targetWidth, height / targetHeight); // min
                }
                break;
        }

        if (scale < 1) {
            scale = 1;
        }
        scale = computeMaxSampleSizeFor(width, height, scale, powerOf2Scale);

        return scale;
    }

    public static float computeImageScale(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
        final int width = imageSize.getWidth();
        final int height = imageSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        final float widthScale = (float) width / targetWidth;
        final float heightScale = (float) height / targetHeight;

        final int destWidth;
        final int destHeight;
        // Example, 1000x500 into 200x200: the ratios are 5 and 2.5; FIT_INSIDE gives 200x100,
        // while CROP takes the else branch and gives 400x200.
        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (height / widthScale);
        } else {
            destWidth = (int) (width / heightScale);
            destHeight = targetHeight;
        }

        float scale = 1;
        // Without stretch, only a shrink of both sides changes the scale, so 1000x500 fitted to
        // 200x100 gives 0.2 and smaller images stay at 1; with stretch, any change to both sides
        // counts, including enlarging.
        if ((!stretch && destWidth < width && destHeight < height) || (stretch && destWidth != width && destHeight != height)) {
            scale = (float) destWidth / width;
        }
        return scale;
    }

    /** Computes minimal sample size for downscaling image so result image size won't exceed max acceptable OpenGL texture size.<br />
     * We can't create Bitmap in memory with size exceeding OpenGL max texture size */
    public static int computeMaxSampleSize(ImageSize imageSize) {
        int mWidth = maxBitmapSize.getWidth();
        int mHeight = maxBitmapSize.getHeight();

        // Ceiling division per side: a width of 5000 against a 2048 cap gives ceil(2.44) = 3.
        int scaleW = (int) Math.ceil(imageSize.getWidth() / (float) mWidth);
        int scaleH = (int) Math.ceil(imageSize.getHeight() / (float) mHeight);

        return Math.max(scaleW, scaleH);
    }

    private static int computeMaxSampleSizeFor(int width, int height, int initialSize, boolean powerOf2Scale) {
        int mWidth = maxBitmapSize.getWidth();
        int mHeight = maxBitmapSize.getHeight();
        int scale = initialSize;
        // Example with a 2048 cap, width 9000 and start 2: powers of two go to 4, then 8 (1125
        // fits), while plain steps go 3, 4, 5 (1800 fits).
        while ((width / scale) > mWidth || (height / scale) > mHeight) { // ||
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    /** Returns the target's size, taking the default size for each non-positive dimension */
    public static ImageSize getImageSizeScaleTo(ImageAware imageAware, ImageSize defaultSize) {
        int width = imageAware.getWidth();
        if (width <= 0) width = defaultSize.getWidth();

        int height = imageAware.getHeight();
        if (height <= 0) height = defaultSize.getHeight();

        return new ImageSize(width, height);
    }
}
