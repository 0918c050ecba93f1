/*
 * Turns an image URI into a reduced Bitmap by having ImageUtil write a compressed copy and then
 * decoding that file. getImageBitmap picks the 640 or 480 size by API level and writes JPEG, while
 * getPreviewImageBitmap always uses 480 and writes PNG.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

import jp.ne.calmebex.twipple.ImageUtil;

public class ImageFilterUtil {

    /**
     * Size values handed to ImageUtil.getCompressedImagePath.
     */
    public static final int IMAGE_SIZE_THUMB = 120;
    public static final int IMAGE_SIZE_LOW_SPEC = 480;
    public static final int IMAGE_SIZE_HIGH_SPEC = 640;

    public static Bitmap getImageBitmap(Activity activity, Uri imageUri) throws IOException{
        int imageSize = 0;
        if(isHighSpec()){
            imageSize = IMAGE_SIZE_HIGH_SPEC;
        } else {
            imageSize = IMAGE_SIZE_LOW_SPEC;
        }
        String compressUri = ImageUtil.getCompressedImagePath(activity,
                imageUri, imageSize, 1.f, Bitmap.CompressFormat.JPEG);
        // decodeFile returns null when the file cannot be decoded, so callers can receive null.
        Bitmap ret = BitmapFactory.decodeFile(compressUri);
        return ret;
    }
    public static Bitmap getPreviewImageBitmap(Activity activity, Uri imageUri) throws IOException{
        int imageSize = IMAGE_SIZE_LOW_SPEC;
        String compressUri = ImageUtil.getCompressedImagePath(activity,
                imageUri, imageSize, 1.f, Bitmap.CompressFormat.PNG);
        Bitmap ret = BitmapFactory.decodeFile(compressUri);
        return ret;
    }
    public static boolean isHighSpec() {
        // API level 9 or later counts as high spec and gets the 640 size; older devices get 480.
        return Build.VERSION.SDK_INT >= 9;
    }
}
