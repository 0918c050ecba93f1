/*
 * Fetches, caches, scales and tidies images for the app: profile icons and tweet images are
 * downloaded over HTTP and stored as flat files in the configured file depository, and photos
 * picked from the gallery or camera are shrunk, rotated and re-encoded into the app's private
 * files. Cache file names come from the convert*Filename helpers, which put a P_, S_ or D_ prefix
 * on the URL-encoded URL. The same names are used by the isExistCache* checks, the getImage and
 * getTweetImageData readers and the refreshImageData pruning. All network reads funnel through
 * getBytes, which shares one static buffer under a lock. Errors are mostly logged and turned into
 * null or empty results rather than thrown.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingReader.FileDepository;
import jp.ne.calmebex.twipple.setting.SettingUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil.ThumbnailSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

/**
 * Static helpers only; the public constructor holds no state, and every method works on the static
 * fields below.
 */
public class ImageUtil {
    /**
     * Corner radius in pixels that getRadiusImage uses for cached profile icons.
     */
    public static final int ICON_RADIUS = 5;

    /**
     * Compared with the string form of ImageType's detected format, and used as file extensions by
     * compressImage.
     */
    private static final String FORMAT_GIF = "gif";
    private static final String FORMAT_JPG = "jpg";
    private static final String FORMAT_PNG = "png";

    /**
     * Shared by every getBytes call, which locks on it, so only one download copies through it at
     * a time; file2data only borrows its length for a private buffer.
     */
    private static byte[] file2dataBuffer = new byte[50000];  // 注意：キャッシュデータをファイルから読み込む際のバッファサイズ

    /**
     * Connect timeout in milliseconds; only makeTweetImageFromNet sets it, and read time is not
     * limited.
     */
    private static final int CONNECT_TIMEOUT_VALUE = 10000;

    public ImageUtil() {
        super();
    }

    /**
     * Gets the sample size to use when decoding a reduced bitmap.
     * @param options options of bitmap reading option.
     * @param reqWidth the width of the desired image size.
     * @param reqHeight the height of the desired image size.
     * @return the inSampleSize value.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Scales by the shorter side of the source against the matching requested side. Example: a
        // 4000x3000 source with a 1000x1000 request takes the width > height branch, giving
        // round(3000/1000) = 3. A source within both bounds keeps 1. A zero requested side makes
        // the float division infinite, and Math.round turns that into Integer.MAX_VALUE.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Resolves the icon URL for the user and size through TwitterHelper, then downloads with
     * resize off, so the size argument of 0 is never used.
     */
    public static Bitmap makeProfileImageFromNet
        (Context context, String userId, boolean bCache, ProfileImageSize profileImageSize)
        throws MalformedURLException, IOException, TwitterException, OutOfMemoryError
    {
        return makeProfileImageFromNet
                (context,  TwitterHelper.getInstance().getImageUrl(userId, profileImageSize), bCache, 0, false);
    }

    /**
     * Downloads from a known URL and, when caching, scales the returned bitmap to size x size.
     */
    public static Bitmap makeProfileImageFromNet
            (Context context, String imageURL, boolean bCache, int size)
            throws MalformedURLException, IOException, OutOfMemoryError
    {
        return makeProfileImageFromNet(context, imageURL, bCache, size, true );
    }

    /**
     * プロフィール画像の取得
     */
    private static Bitmap makeProfileImageFromNet
            (Context context, String imageURL, boolean bCache, int size, boolean resize)
                throws MalformedURLException, IOException
    {
        // The connection, stream and cache file are kept outside the try so the nested finally
        // blocks can close each one in turn even when an earlier close throws.
        HttpURLConnection hUrlCon = null;
        InputStream is = null;
        OutputStream out = null;
        byte[] bytes = null;
        Bitmap bmp = null;

        // Only the last path segment is percent-encoded, so the host and path separators stay
        // usable by new URL.
        String accessUrl = ImageUtil.encoding(imageURL, "UTF-8");

        try {
            hUrlCon = (HttpURLConnection) new URL(accessUrl).openConnection();
            hUrlCon.connect();
            is = hUrlCon.getInputStream();
            // The whole response is buffered before decoding; decodeByteArray returns null for
            // data it cannot read, and null skips the cache branch.
            bytes = ImageUtil.getBytes(new PatchInputStream(is));
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length );
            // Rounding and scaling happen only on this branch, so with bCache false the caller
            // gets the raw decode at its fetched size.
            if( bCache  &&  bmp != null ) {
                String filename = convertProfileImageFilename(imageURL);
                out = new FileOutputStream(SettingReader.getInstance(context).getFileDepository(context) + "/" + filename);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The rounded copy has transparent corners, which is why it is encoded as lossless
                // PNG at quality 100 before any scaling.
                bmp = getRadiusImage(bmp, ICON_RADIUS);
                bmp.compress(CompressFormat.PNG, 100, os);

                // 縮小
                if( resize  &&  ( bmp.getWidth() != size  ||  bmp.getHeight() != size ) ) {
                    Matrix matrix = new Matrix();
                    matrix.postScale((float)size/bmp.getWidth(), (float)size/bmp.getHeight());
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                // Written last, so an encode or scale failure leaves the file opened but empty.
                out.write(os.toByteArray());
            }
        } finally {
            // Each close sits in its own finally, so a failing out.close still closes the stream
            // and disconnects.
            try {
                if (out != null) out.close();
            } finally {
                try {
                    if (is != null) is.close();
                } finally {
                    if (hUrlCon != null) hUrlCon.disconnect();
                }
            }
        }
        return bmp;
    }

    /**
     * Draws an anti-aliased rounded rectangle as an opaque mask. The mask is painted into a second
     * bitmap, and the image is then drawn with SRC_IN so only pixels under the mask survive. The
     * result is a new ARGB_8888 bitmap of the same size with transparent corners; the input bitmap
     * is not changed.
     */
    private static Bitmap getRadiusImage( Bitmap image, int r ) {
        int w  = image.getWidth();
        int h  = image.getHeight();
        Bitmap clipArea = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas c = new Canvas(clipArea);
        RectF r2 = new RectF(0, 0, w, h);
        c.drawRoundRect(r2, r, r, new Paint(Paint.ANTI_ALIAS_FLAG));
        Bitmap newImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        canvas.drawBitmap(clipArea, 0, 0, paint);
        // The xfermode is set after the mask is drawn, so the mask itself is drawn normally and
        // only the image is clipped to it.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(image, new Rect(0,0,w,h), new Rect(0,0,w,h), paint);
        return newImage;
    }

    /**
     * Gets the bitmap option.
     * @param context android Context.
     * @param imageBuffer the byte array of image. You can get this data from InputStream.
     * @return Bitmap option.
     */
    public static Options getOptions(Context context, byte[] imageBuffer) {
        // Measures the display and, in a bounds-only pass, the image, then returns options ready
        // for a full decode of the same bytes.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Takes the longer display side, so the limit is the same in portrait and landscape.
        int windowAreaSz = metrics.widthPixels;
        if (windowAreaSz < metrics.heightPixels) {
            windowAreaSz = metrics.heightPixels;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
        // Takes the shorter image side, so a long, thin image is sampled only as far as its short
        // edge allows.
        int srcSz = options.outWidth;
        if (srcSz > options.outHeight) {
            srcSz = options.outHeight;
        }
        int samplesize = 1;
        // Example: a 1080x1920 display gives 1920, and a 4000x3000 image gives 3000; 3000/1920 =
        // 1.56 rounds to an inSampleSize of 2. An image whose short side fits the display keeps 1.
        if (windowAreaSz < srcSz) {
            samplesize = Math.round((float)srcSz / (float)windowAreaSz);
        }
        Log.d("ImageActivity", "inSampleSize:" + samplesize + ",width:" + options.outWidth + ",height:" + options.outHeight);
        options.inSampleSize = samplesize;
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Downloads a tweet image and, when bCache is set, writes it to the S_ cache file. The return
     * value is the decoded bitmap, or null on any caught failure and on the GIF cache path, which
     * never decodes. Everything thrown inside is caught and only printed.
     */
    public static Bitmap makeTweetImageFromNet(Context context, String imageURL, boolean bCache) {
        Log.d("ImageUtil", "url:" +  imageURL);
        String filename = convertTweetImageFilename(imageURL);
        Bitmap bmp = null;
        HttpURLConnection hUrlCon = null;
        InputStream is = null;
        OutputStream out = null;
        try {
            // The cache file is opened only when bCache is true and there is data to store, so a
            // failed fetch leaves no file. It may be empty, as on the oversized-GIF path, and
            // isExistCacheTweetImageFile reports any such file as cached.

            // pixivへの対応
            Matcher matcher = TimelineUtil.pixivPattern.matcher(imageURL);
            Matcher matcher2 = TimelineUtil.pixivPattern2.matcher(imageURL);
            String accessUrl = imageURL;
            // For matched page URLs, the image address is scraped from the page first; if that
            // yields an empty string, new URL fails and the general Exception handler returns
            // null.
            if( matcher.matches()  ||  matcher2.matches() ) {
                accessUrl = ImageUtil.getPixivImage(imageURL, ThumbnailSize.NORMAL);
            }

            hUrlCon = (HttpURLConnection) new URL(accessUrl).openConnection();
            // Only the connect phase is bounded; a stalled read can still block this thread.
            hUrlCon.setConnectTimeout(CONNECT_TIMEOUT_VALUE);
            hUrlCon.connect();
            is = hUrlCon.getInputStream();

            // The full body is held in memory, because format detection, sizing and decoding all
            // need it.
            byte[] data = ImageUtil.getBytes(is);

            ImageType.Format format = ImageType.getFormat(data);
            Log.d("ImageUtil", "makeTweetImageFromNet format:"+format);

            // GIFはリサイズせずにそのままキャッシュする。但し700KBを超えるものは空のファイルにする
            if( bCache  &&  format.toString().equals(FORMAT_GIF) ) {
                out = new FileOutputStream(SettingReader.getInstance(context).getFileDepository(context) + "/" + filename);
                // Example: a 900000-byte GIF leaves a zero-length file, which the cache checks
                // still count as cached and which decodes to null when read back.
                if( data.length > 700000 ) {
                    Log.d("ImageUtil", "makeTweetImageFromNet gif size over");
                    out.write(new byte[0]);
                    // Returning from inside try still runs the finally block, so the file is
                    // flushed and closed and the connection released.
                    return bmp;
                }
                Log.d("ImageUtil", "makeTweetImageFromNet gif");
                out.write(data);
                return bmp;
            }
            // それ以外のファイルは、縮小してキャッシュする
            Log.d("ImageUtil", "makeTweetImageFromNet make thumbnail.");
            // GIFs reach here only when bCache is false, and are then decoded and sampled like any
            // other format.
            Options options = getOptions(context, data);
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The decode is downscaled by getOptions, then scaled again by cropBmp to fit the
            // display before it is stored as PNG.
            if( bCache  &&  bmp != null ) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                display.getMetrics(metrics);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The scaled bitmap replaces bmp, so the caller gets the same pixels that go into
                // the cache.
                bmp = cropBmp(bmp, metrics.widthPixels, metrics.heightPixels);
                bmp.compress(CompressFormat.PNG, 100, os);
                out = new FileOutputStream(SettingReader.getInstance(context).getFileDepository(context) + "/" + filename);
                out.write(os.toByteArray());
            }
        } catch (OutOfMemoryError e) {
            // エラーが発生した場合はログ出力のみ
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are flushed and closed on every path, including the early GIF returns,
            // each guarded against its own IOException.
            if (out != null)
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (hUrlCon != null)
                hUrlCon.disconnect();
        }

        return bmp;
    }

    /**
     * Scales rather than cuts, keeping the aspect ratio with the smaller of the two factors so the
     * result fits inside width x height. Example: a 2000x1000 bitmap on a 1080x1920 screen gives
     * factors 0.54 and 1.92, so scale is 0.54 and the result is 1080x540.
     */
    private static Bitmap cropBmp(Bitmap srcBmp, int width, int height) {
        if( srcBmp == null ) return null;
        float scaleWidth = (float) width / (float)srcBmp.getWidth();

        float scaleHeight = (float) height / (float)srcBmp.getHeight();
        float scale;

        // The source is returned untouched only when it is strictly smaller on both axes; a factor
        // of exactly 1.0 still goes through createBitmap.
        if( scaleWidth > 1.0f   &&  scaleHeight > 1.0f ) {
            Log.d("ImageUtil", "cropBmp:no scale.");
            return srcBmp;
        }

        // The smaller factor is chosen so neither side overflows its bound.
        if( scaleWidth > scaleHeight ) {
            scale = scaleHeight;
        } else {
            scale = scaleWidth;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, false);
        Log.d("ImageUtil", "cropBmp:crop width:"+dstBmp.getWidth()+",height:"+dstBmp.getHeight());
        return dstBmp;
    }

    /**
     * Scrapes the og:image address from the page at url and rewrites it with
     * convertPixivThumbnailUrl. Lines are read only until the tag containing the marker has
     * closed. It returns "" if anything fails before the address is found. If the rewrite itself
     * throws, the unrewritten og:image address is returned.
     */
    public static String getPixivImage( String url, ThumbnailSize size  ) {
        BufferedReader bReader = null;
        InputStream is = null;
        HttpURLConnection hUrlCon = null;
        String ret = "";
        try {
            hUrlCon = (HttpURLConnection) new URL(url).openConnection();
            hUrlCon.connect();
            is = hUrlCon.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);
            bReader = new BufferedReader(reader);

            String line;
            StringBuilder sb = new StringBuilder();
            int index = -1;
            // Lines are appended with no separator, so buffer offsets are plain character counts
            // over the concatenated lines.
            while( (line = bReader.readLine()) != null ) {
                sb.append(line);

                if( index == -1 ) {
                    index = line.indexOf("og:image");
                    if( index != -1 ) {
                        // Converts the line-relative match into an offset in sb; the line was just
                        // appended, so it starts at sb.length() - line.length().
                        index += sb.length() - line.length();
                        if( sb.indexOf(">", index) != -1 ) {
                            break;
                        }
                        continue;
                    }
                }

                // タグの終わりが見つかったら読み込みを終える
                if (index != -1 && line.contains(">")) break;
            }
            String html = sb.toString();
            // When the marker was never found, index is still -1, and indexOf treats a negative
            // start as 0, so the first "http" on the page is taken.
            int start = html.indexOf("http", index);

            // The address runs up to the next double quote; if none follows, substring throws and
            // the handler leaves ret as "".
            ret = html.substring(start, html.indexOf("\"", start));
            Log.d("ImageUtil", "og:image:" + ret);
            // ret already holds the scraped address here, so a failure inside the rewrite returns
            // that address instead of "".
            ret = convertPixivThumbnailUrl(ret, size);
        } catch( Exception e ) {
            e.printStackTrace();
        } finally {
            if (bReader != null)
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (hUrlCon != null)
                hUrlCon.disconnect();
        }
        MyLog.d("Twipple", "getPixivImage original:"+url+" thumbnail:"+ret);
        return ret;
    }

    // pixivの画像URLをモバイル用サムネイルのURLに変換する
    public static String convertPixivThumbnailUrl(String src, ThumbnailSize size ) {
        // 先頭のhttp://を除去
        if( src.startsWith("http://") ) {
            src = src.substring(7);
        }

        String[] urlSplit = src.split("/");
        String serverName = urlSplit[1];
        String imgStr = urlSplit[2];
        String userName = urlSplit[3];
        String fileName = urlSplit[4];
        StringBuffer newUrl = new StringBuffer();
        newUrl.append("http://");
        newUrl.append(serverName + ".pixiv.net/");
        newUrl.append(imgStr + "/");
        newUrl.append(userName + "/");
        newUrl.append("mobile/");

        // .png and .gif names are both mapped to .jpg before the size suffix is applied.
        fileName = fileName.replace(".png", ".jpg").replace(".gif", ".jpg");     // .gif対応

        // A ThumbnailSize with no case here appends no file name, leaving the URL ending in
        // "mobile/".
        switch( size ) {
        case BIG:
            newUrl.append(fileName.replace("_s", "_480mw"));
            break;
        case NORMAL:
            newUrl.append(fileName.replace("_s", "_128x128"));
            break;
        }

        return newUrl.toString();
    }

    /**
     * Drains the stream into memory through the shared buffer, and returns an empty array for an
     * empty stream. The caller still owns is and must close it.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        OutputStream os = new BufferedOutputStream(b);
        try {
            // Holding the lock for the whole copy serialises concurrent downloads through this
            // method, since all of them share one buffer.
            synchronized (file2dataBuffer) {
                int len;
                while((len = is.read(file2dataBuffer)) != -1) os.write(file2dataBuffer, 0, len);
            }
        } catch (IOException e) {
            // A read cut off midway is passed on, so no caller takes the partial data as the image.
            e.printStackTrace();
            throw e;
        } finally {
                if (os != null)
                  try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Taken after os.close, so BufferedOutputStream has flushed its tail into b.
        bytes = b.toByteArray();
        return bytes;
    }

    /*
     * 対象画像のBitmapを返す。
     * 引数に対象画像のURLを渡す。
     */
    public static Bitmap getImage(Context context, String imageID) throws Exception {
        // Looks up the cached P_ file for the URL only; it never downloads. decodeFile returns
        // null for a missing or unreadable file, and an out-of-memory decode is also turned into
        // null.
        String accessUrl = imageID;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(
                    SettingReader.getInstance(context).getFileDepository(context) + "/" +
                    convertProfileImageFilename(accessUrl));
        } catch( OutOfMemoryError e ) {
            e.printStackTrace();
        }

        return bmp;
    }

    /*
     * ツイートの添付画像のデータを返す。
     * 戻り値がnullの場合は、取得失敗を意味する。
     */
    public static byte[] getTweetImageData(Context context, final String imageURL) throws Exception {
        // Reads the raw S_ cache file. Every failure gives null, and a zero-length placeholder
        // file gives an empty array.
        byte[] data = null;
        try {
            data = file2data(context, convertTweetImageFilename(imageURL));
        } catch( OutOfMemoryError e ) {
            e.printStackTrace();
        } catch( FileNotFoundException e1 ) {
            e1.printStackTrace();
        } catch( IOException e2 ) {
                e2.printStackTrace();
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * ファイルからバイト配列に変換
     *
     * @param fileName
     *            ファイル名
     * @return データ
     *
     */
    private static byte[] file2data(Context context, final String fileName) throws FileNotFoundException, IOException, Exception {
        // Reads a whole cache file from the depository into memory, and closes both streams in
        // finally even when reading fails.
        FileInputStream fin = null;
        ByteArrayOutputStream out = null;
        try {
            fin = new FileInputStream(SettingReader.getInstance(context).getFileDepository(context) + "/" + fileName);
            int size;
            out = new ByteArrayOutputStream();
            // A private buffer of the same length as the shared one is used, so this path needs no
            // lock.
            byte[] buffer = new byte[file2dataBuffer.length];
            while((size = fin.read(buffer)) > 0) out.write(buffer, 0, size);
            return out.toByteArray();
        } finally {
            if (fin != null) {
              fin.close();
            }
            if (out != null) {
              out.close();
            }
        }
    }

    /**
     * Each isExistCache* variant differs only in the file-name prefix it checks.
     */
    public static boolean isExistCacheProfileImageFile(Context context, final String imageURL) {
        return isExistsAndSetLastModified(context, convertProfileImageFilename(imageURL));
    }

    public static boolean isExistCacheTweetImageFile(Context context, final String imageURL) {
        return isExistsAndSetLastModified(context, convertTweetImageFilename(imageURL));
    }

    public static boolean isExistCacheDesignImageFile(Context context, final String imageURL) {
        return isExistsAndSetLastModified(context, convertDesignImageFilename(imageURL));
    }

    /**
     * A hit also refreshes the file's modification time, which feeds the ordering refreshImageData
     * uses when deciding which cache files to keep.
     */
    private static boolean isExistsAndSetLastModified(Context context, String fileName) {
    File f = new File(SettingReader.getInstance(context).getFileDepository(context).getAbsolutePath() + "/" + fileName);
        boolean isExists = f.exists();
        if( isExists ) {
            // The setLastModified result is ignored, so a failed touch still reports the file as
            // present.
            f.setLastModified(new Date().getTime());
        }
        return isExists;
    }

    /**
     * Compressed the bitmap from the local file(picture selected from a gallery or take a photo).
     * And then gets the ajusted file data.
     * @param c the context.
     * @param imgFileName the image file name (full path) selected from a gallery or take a photo.
     * @param size how small is the image you want to compress (specify the width). And becomes the ratio of the height and width,remains.
     * @param compress percentage of how much you want to compress the image.
     * @return the path of the compressed image file, or null if the image could not be decoded.
     */
    public static String getCompressedImagePath(Context c, String imgFileName, int size, float compress, CompressFormat format ) throws IOException {
        // The first decode reads only the bounds, so calculateInSampleSize can pick a sample size
        // before any pixels are allocated. The second decode uses that size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFileName, opts);
        // The same value is passed for both sides, so the shorter image side decides the sampling.
        opts.inSampleSize = calculateInSampleSize(opts, size, size);
        opts.inJustDecodeBounds = false;

        // EXIF is read from the original file, because the decoded bitmap carries no orientation
        // or metadata; reduction and compressImage both use it.
        ExifInterface exif = new ExifInterface(imgFileName);

        Bitmap bitmap = BitmapFactory.decodeFile(imgFileName, opts);
        // A null decode means the file is missing or not an image; the caller gets null and no
        // file is written.
        if (bitmap == null) {
            return null;
        }

        String fName = imgFileName.substring(imgFileName.lastIndexOf("/") + 1);
        String lowerCaseFName = fName.toLowerCase();

        // An explicit format wins. Otherwise, names ending in png or gif are re-encoded as PNG,
        // and everything else as JPEG.
        CompressFormat cf = CompressFormat.JPEG;
        if( format != null ) {
            cf = format;
        } else {
            if (lowerCaseFName.endsWith("png") || lowerCaseFName.endsWith("gif") ) {
                cf = CompressFormat.PNG;
            }
        }
        return ImageUtil.compressImage(c, bitmap, cf, size, compress, exif);
    }

    /**
     * Compressed the bitmap from the local file(picture selected from a gallery or take a photo).
     * And then gets the ajusted file data.
     * @param c the context.
     * @param uri the image Uri selected from a gallery or take a photo.
     * @param size how small is the image you want to compress (specify the width). And becomes the ratio of the height and width,remains.
     * @param compress percentage of how much you want to compress the image.
     * @return the path of the compressed image file, or null if the image could not be decoded.
     */
    public static String getCompressedImagePath(Context c, Uri uri, int size, float compress, CompressFormat format ) throws IOException {
        // Resolves the Uri to a filesystem path first, because the decoding and EXIF steps need a
        // real file path.
        MyLog.d("Twipple", "getCompressedImagePath compress:"+compress);
        String path = getPath(c, uri);
        return ImageUtil.getCompressedImagePath(c, path, size, compress, format);
    }

    /**
     * Get the path where the image file is.
     * @param context android Context.
     * @param uri the image uri.<br>You can get this from intent when you launch the system gallery applicattion or camera application.
     * @return the path where the image file is.
     */
    public static String getPath(Context context, Uri uri) {
        // File URIs return their path directly. On SDK 19 and later a media ID is pulled out of
        // the URI and looked up in the external images table. Older versions query the URI itself
        // for the DATA column.
        if (uri == null) {
            return null;
        } else if (uri.getScheme().equals("file")) {
            return uri.getPath();
        }
        // Only the DATA column, the file path, is requested from either query.
        String[] projection = { MediaColumns.DATA };
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= 19) {
            String selection;
            String strId;
            // Photo-provider URIs from SDK 21 carry an encoded media URI; the ID is the text
            // between the encoded key and the next "/". Such a URI without the key gives null.
            if (Build.VERSION.SDK_INT >= 21  &&
                    uri.toString().startsWith("content://com.google.android.apps.photos.contentprovider/")) {
                final String key = "content%3A%2F%2Fmedia%2Fexternal%2Ffile%2F";
                Pattern pattern = Pattern.compile(key);
                Matcher matcher = pattern.matcher(uri.toString());
                if(matcher.find()) {
                    strId = uri.toString().substring(matcher.end(), uri.toString().indexOf("/", matcher.end()));
                } else {
                    // メディアIDを含まないGoogle PhotosのURIは対象外
                    return null;
                }
            } else {
                // "/ACTUAL" is removed so it does not end up as the last segment the fallbacks
                // below extract.
                String uristr = uri.toString().replace("/ACTUAL", "");
                String wholeID;
                String str = "%2F";
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    wholeID = DocumentsContract.getDocumentId(uri);
                    Log.d("ImagePickerActivity", "wholeID:" + wholeID);
                    // Document IDs have the form type:id, so "image:42" yields "42"; an ID without
                    // a colon throws ArrayIndexOutOfBoundsException here.
                    strId = wholeID.split(":")[1];
                } else if (uristr.contains(str)) {
                    // Otherwise the ID is whatever follows the last encoded "%2F" in the URI.
                    strId = uristr.substring(uristr.lastIndexOf(str) + str.length(),
                            uristr.length());
                } else {
                    strId = uristr;
                }
                // If the extracted ID still contains "/", it is recomputed from uristr as the text
                // after its last "/", not as a part of strId.
                if (strId.contains("/")) {
                    str = "/";
                    strId = uristr.substring(uristr.lastIndexOf(str) + str.length(),
                            uristr.length());
                }
            }
            // The ID is bound as a selection argument against the _ID column of the external
            // images table.
            selection = MediaStore.Images.Media._ID + "=?";


            cursor = context.getContentResolver()
                    .query(Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{ strId }, null);
        } else {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        }
        String path = null;
        try {
            // A null cursor or a null DATA value throws NullPointerException, which is caught here
            // so the method returns null.
            int column_index = cursor.getColumnIndex(MediaColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index).toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Decodes only the bounds from is, so the stream is consumed and readResizedBitmap needs a
     * fresh one.
     */
    private static int getSampleSize(InputStream is, int targetSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FlushedInputStream(is), null, opts);
        int sizeMax = Math.max(opts.outWidth, opts.outHeight);
        // Integer division rounds down to an even sample size. Example: a 4000 side with target
        // 1000 gives 4; a 3000 side gives 2; anything under twice the target gives 0, which is
        // raised to 1.
        int sampleSize = (sizeMax / targetSize / 2) * 2;
        if (sampleSize <= 0) sampleSize = 1;

        MyLog.d("Twipple", "getCompressedImagePath targetSize:" + targetSize + "outWidth: "+opts.outWidth + " srcSize:" + sizeMax + " sampleSize:" + sampleSize + " destSize:" + sizeMax / sampleSize);
        return sampleSize;
    }

    /**
     * Full decode at the given power of sampling; null on undecodable data.
     */
    private static Bitmap readResizedBitmap(int sampleSize, InputStream is) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(new FlushedInputStream(is), null, opts);
    }

    /**
     * Reduced the image.
     * @param org the target size of the image
     * @param sizeMax if it is larger than the size to be compressed, you can shrink.
     * @param bitmap
     * @param exif
     * @return reducted bitmap.
     */
    private static Bitmap reduction(int org, int sizeMax, Bitmap bitmap, ExifInterface exif) {
        // Builds one matrix that undoes the EXIF orientation and then shrinks the longer side to
        // org. The transform is applied in a single filtered createBitmap.
        float rotate = 0.0f;
        Matrix matrix = new Matrix();

        // Orientations with no case here, such as transpose, leave the matrix unchanged.
        if (exif != null) {
            // A missing or non-numeric orientation tag counts as normal.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180.0f;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1.0f, -1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90.0f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270.0f;
                break;
            }
            MyLog.d("Twipple", "rotate:"+rotate);
            if( rotate != 0.0f ) {
                try {
                  matrix.postRotate(rotate);
                } catch( NumberFormatException e ) {
                  // Do nothing
                  return bitmap;
                } catch( NullPointerException e ) {
                  // Do nothing
                  return bitmap;
                }
            }
        }
        // Example: a 3000x2000 bitmap with org 1000 gets factor 1000/3000 on both axes, giving
        // 1000x667. A bitmap already within org is not enlarged.
        if (org < sizeMax) {
            matrix.postScale((float) org / sizeMax, (float) org / sizeMax);
        }
        MyLog.d("Twipple", "original w:"+bitmap.getWidth()+" h:"+bitmap.getHeight()+" dest size:"+org+" matrix:"+matrix);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
        return bitmap;
    }

    /**
     * Shrinks and rotates through reduction, then writes the image to a new timestamped file in
     * the app's private files directory. When EXIF was read, selected tags are copied onto the new
     * file. Returns the full path; on an IOException the partial file is removed and the exception
     * rethrown.
     */
    private static String compressImage(Context c, Bitmap bitmap, CompressFormat cf, int size, float compress, ExifInterface exif) throws IOException {
        int sizeMax = Math.max(bitmap.getWidth(), bitmap.getHeight());
        bitmap = reduction(size, sizeMax, bitmap, exif);
        Resources res = c.getResources();
        String ext = FORMAT_JPG;
        if (cf == CompressFormat.PNG)
            ext = FORMAT_PNG;
        // The millisecond timestamp is the only varying part of the name, so two calls in the same
        // millisecond with the same extension write the same file.
        String fileName = String.format(res.getString(R.string.photo_file_name_format),
                String.valueOf(System.currentTimeMillis()), ext);
        FileOutputStream fos = null;
        String path = null;
        boolean succeeded = false;
        try {
            fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);

            MyLog.d("Twipple", "compress:"+compress+" format:"+cf);
            // compress is a fraction; 0.85 becomes quality 85 after truncation. PNG ignores the
            // quality value.
            bitmap.compress(cf, (int) (compress * 100), fos);
            fos.close();
            fos = null;
            succeeded = true;
            // path is set only after the bytes are written and closed, so the catch below deletes
            // the file only once it exists in full.
            path = c.getFilesDir().getPath() + "/" + fileName;
            // Orientation is not copied, because reduction has already rotated the pixels.
            if (exif != null) {
                ExifInterface newExif = new ExifInterface(path);
                newExif.setAttribute(ExifInterface.TAG_DATETIME,
                        exif.getAttribute(ExifInterface.TAG_DATETIME));
                newExif.setAttribute(ExifInterface.TAG_FLASH,
                        exif.getAttribute(ExifInterface.TAG_FLASH));
                String value = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                // GPS tags are copied only when present and non-empty.
                if (value != null && value.length() > 0) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                }
                value = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                if (value != null && value.length() > 0) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                }
                value = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                if (value != null && value.length() > 0) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                }
                value = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                if (value != null && value.length() > 0) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                }
                newExif.setAttribute(ExifInterface.TAG_MAKE,
                        exif.getAttribute(ExifInterface.TAG_MAKE));
                newExif.setAttribute(ExifInterface.TAG_MODEL,
                        exif.getAttribute(ExifInterface.TAG_MODEL));
                newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
                        exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                newExif.setAttribute(ExifInterface.TAG_DATETIME,
                        exif.getAttribute(ExifInterface.TAG_DATETIME));
                newExif.setAttribute(ExifInterface.TAG_FLASH,
                        exif.getAttribute(ExifInterface.TAG_FLASH));
                try {
                    newExif.saveAttributes();
                } catch (NullPointerException e) {
                    MyLog.d("Twipple", "newExif.saveAttributes failed");
                } catch (IOException e) {
                    // Platforms that save EXIF only into JPEG refuse a PNG; the picture is kept.
                    if (cf == CompressFormat.JPEG) throw e;
                    MyLog.d("Twipple", "newExif.saveAttributes failed");
                }
            }
        } catch (IOException e) {
            // A failure before path is set leaves any partly written file in place.
            if (path != null) {
                c.deleteFile(fileName);
            }
            throw e;
        } finally {
            // The stream is closed here only if the normal close above was never reached.
            if (!succeeded && fos != null) {
                fos.close();
            }
        }

        return  path;
    }
    /*
     * アイコン・画像のキャッシュファイルの最新化を行う。
     */
    public static void refreshImageData(Context context, final boolean allClear) {
        // Collects the icon file names of every configured account; those files are never deleted.
        // P_ icon files and S_ image files are then each cut down to the count from their
        // resource. allClear sets both counts to 0, so everything except the account icons goes.
        List<String> myIconFilenames = new ArrayList<String>();

        List<UserBean> users = SettingUtil.getAccounts(context);
        for( UserBean bean : users ) {
            myIconFilenames.add(convertProfileImageFilename(bean.getImageUrl()));
            MyLog.d("Twipple", "refreshImageCache: user=" + bean.getScreenName() + ", URL="
                    + convertProfileImageFilename(bean.getImageUrl()));
        }

        File path = SettingReader.getInstance(context).getFileDepository(context);

        // Iconファイル削除
        FilenameFilter filter = new FilenameFilter( ) {
            public boolean accept( File dir, String name ) {
                return name.matches("P_.*");
            }
        };

        File[] files = path.listFiles(filter);
        // The resource string must parse as an integer, or NumberFormatException is thrown.
        int holdNum = allClear ? 0 : Integer.parseInt(context.getResources().getString(R.string.number_of_hold_the_icon_cache));

        deleteImageFile(files, myIconFilenames, holdNum);

        // 画像ファイル削除
        filter = new FilenameFilter( ) {
            public boolean accept( File dir, String name ) {
                return name.matches("S_.*");
            }
        };

        files = path.listFiles(filter);
        holdNum = allClear ? 0 : Integer.parseInt(context.getResources().getString(R.string.number_of_hold_the_image_cache));

        // The account icon list is passed to the image pass too, but those names carry the P_
        // prefix and match no S_ file.
        deleteImageFile(files, myIconFilenames, holdNum);
    }

    /**
     * Pairs each file with its modification time as read now, sorts with LastModifiedComparator,
     * keeps the first holdNum entries and deletes the rest. Files on the protected list are never
     * deleted.
     */
    private static void deleteImageFile(File[] files, List<String> myIconFilenames, int holdNum) {
        Date d;
        boolean bDel;

        // listFiles returns null when the folder cannot be read; that case and an empty folder end
        // here.
        if( files == null  ||  files.length == 0 ) return;

        FlushedFile[] flushedFiles = new FlushedFile[files.length];
        for( int i = 0 ; i < files.length ; i++ ) {
            flushedFiles[i] = new FlushedFile(files[i], files[i].lastModified());
        }

        Arrays.sort(flushedFiles, new LastModifiedComparator() );

        // When holdNum is at least the file count, the loop body never runs and nothing is
        // deleted.
        for( int i = holdNum ; i < flushedFiles.length ; i++ ) {
            File f = flushedFiles[i].getFile();
            bDel = true; // アイコンファイルを消しても良い

            //削除しようとしているファイルが利用中ではないか調べる
            for( String s : myIconFilenames ) {
            // Names are compared exactly, so the protected list must hold names built by
            // convertProfileImageFilename.
            if ( f.getName().equals( s ) ) {
                bDel = false; // アイコンファイルは消さない
                    break;
                }
            }

            if( bDel ) {
                d = new Date(f.lastModified());
                MyLog.d("Twipple", "refreshImageFile: deleteFile=" + d.toString() + ", " + f.getName());
                f.delete();
            }
        }
    }

    /**
     * Deletes every entry directly inside the chosen depository folder; subfolders are not walked,
     * and File.delete fails on non-empty directories.
     */
    public static void refreshData(Context c, FileDepository depository) {
        File folder = getFileDirectory(c, depository);
        File[] files = folder.listFiles();
        for( File f : files ) {
            f.delete();
        }
    }

    public static void deleteImageData(final Context c) {
        File folder = c.getFilesDir();
        FilenameFilter filter = new FilenameFilter( ) {
			public boolean accept( File dir, String name ) {
                // The pattern is built from the same format resource compressImage uses, with "*"
                // in both slots, so this selects the picked-photo files in the private files
                // directory; it is rebuilt for every name tested.
                String fileNameFilter = String.format(c.getResources().getString(R.string.photo_file_name_format)
                        , "*", "*");
                return name.matches(fileNameFilter);
            }
        };
        File[] files = folder.listFiles(filter);

        for( File f : files ) {
			MyLog.d("Twipple", "deleteImageData:" + f.getName());
            f.delete();
        }
    }

    /**
     * CACHE maps to the app cache directory and SDCARD to a fixed folder under external storage. A
     * FileDepository with no case here returns null.
     */
    public static File getFileDirectory(Context c, FileDepository depository) {
        File ret = null;

        switch( depository ) {
        case CACHE:
            ret = c.getCacheDir();
            break;
        case SDCARD:
            ret = new File(Environment.getExternalStorageDirectory() + "/Twipple");
            break;
        }

        return ret;
    }

    public static String convertProfileImageFilename(String url) {
        String filename;

        try {
            filename = "P_" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback keeps only the last two path segments, so it needs a URL with at least
            // two "/" parts.
            String[] l = url.split("/");
            int len = l.length;
            filename = "P_" + l[len-2] + "_" + l[len-1];
        }
        return filename;
    }

    /**
     * Same scheme with the S_ prefix that refreshImageData prunes as image cache.
     */
    public static String convertTweetImageFilename(String url) {
        String filename;
        try {
            filename = "S_" +  URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            String[] l = url.split("/");
            int len = l.length;
            filename = "S_" +  l[len-2] + "_" + l[len-1];
        }
        return filename;
    }

    /**
     * D_ files match neither refreshImageData filter, so they are never pruned there.
     */
    private static String convertDesignImageFilename(String url) {
        String filename;
        try {
            filename = "D_" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            String[] l = url.split("/");
            int len = l.length;
            filename = "D_" + l[len - 2] + "_" + l[len - 1];
        }
        return filename;
    }

    /**
     * On a cache hit the icon is decoded on the caller's thread and set at once. On a miss a
     * placeholder is shown and a background thread asks TwitterHelper.getProfileImage to fetch it;
     * that thread does not touch iv here.
     */
    public static void setImage(Activity activity, String imageURL, ImageView iv, ProfileImageSize size) {
        TwitterHelper twHelper = TwitterHelper.getInstance();

        // The cache key is the URL that TwitterHelper builds from imageURL and size, not imageURL
        // itself.
        if (ImageUtil.isExistCacheProfileImageFile(activity, twHelper.getImageUrl(imageURL, size))) {
            try {
                iv.setImageBitmap(ImageUtil.getImage(activity, twHelper.getImageUrl(imageURL, size)));
            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e("Twipple", "Exception(setImage): " + e.getLocalizedMessage());
            }
        }

        else {
            iv.setImageResource(R.drawable.noimage);
            final TwitterHelper twHelper2 = twHelper;
            final String url = imageURL;
            final Activity activity2 = activity;
            final ProfileImageSize sz = size;
            // Each miss starts a new thread, so repeated calls for the same icon can run fetches
            // in parallel.
            Thread th = new Thread() {
                @Override
                public void run() {
                    twHelper2.getProfileImage(activity2, url, sz);
                }
            };
            th.start();
        }
    }

    public static String encoding(String imageURL, String charset) {
        String ret = "";
        try {
            String imageFilename = imageURL.substring(imageURL.lastIndexOf("/") + 1, imageURL.length());
            ret = imageURL.substring(0, imageURL.lastIndexOf("/") + 1) + URLEncoder.encode(imageFilename, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Removes the P_ cache file for the URL; a missing file is ignored, since the result of delete
     * is not checked.
     */
    public static void getImageFailure(Context c, String imageUrl) {
        String filename = ImageUtil.convertProfileImageFilename(imageUrl);
        String filePath = SettingReader.getInstance(c).getFileDepository(c) + "/" + filename;

        File tmpFile = new File(filePath);
        tmpFile.delete();
    }

    /**
     * Throws FileNotFoundException if the file cannot be opened, and returns false when it does
     * not decode.
     */
    public static boolean setThumbnailImageForCache(Activity activity, ThumbnailView iv, File imageFile) throws FileNotFoundException {
        boolean ret = false;
        InputStream is = null;

        is = new FileInputStream(imageFile);
        Bitmap bmp;
        try {
            // The stream is closed in finally before the bitmap is used; decodeStream has already
            // read all it needs.
            bmp = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A zero-length file, such as the placeholder written for oversized GIFs, decodes to null
        // and leaves the view unchanged.
        if (bmp != null) {
            iv.setBitmap(bmp);
            ret = true;
        }

        return ret;
    }
}
