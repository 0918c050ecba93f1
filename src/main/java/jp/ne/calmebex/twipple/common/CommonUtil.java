package jp.ne.calmebex.twipple.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

@SuppressLint("NewApi")
public class CommonUtil {
    
    private final static String LOG_TAG = CommonUtil.class.getSimpleName();
    private static CommonUtil mInstance;
    
    /**
     * Lazily created instance. The class keeps no per-instance state, so any instance behaves the
     * same.
     */
    public static CommonUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CommonUtil();
        }
        return mInstance;
    }
    
    public LayoutInflater getLayoutInflater(Context pContext) {
        return (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public String convertSpaceStringToUrl(String pUrl) {
        // Only spaces are encoded, and the pattern is a literal space. For example "a b.jpg"
        // becomes "a%20b.jpg"; every other character passes through unchanged.
        return pUrl.replaceAll(" ", "%20");
    }
    
    public String convertEmailStringToUrl(String pEmail) {
        String newEmail = null;
        try {
            newEmail = URLEncoder.encode(pEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return newEmail;
    }
    
    public static void hideSoftwareInput(Context activity, View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // getSystemService may return null, and in that case nothing is hidden.
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    
    public void hideSoftKeyboard(Activity pActivity) {
        InputMethodManager inputMethodManager = (InputMethodManager) pActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View viewFocus = pActivity.getCurrentFocus();
        if (viewFocus != null) {
            // The keyboard is hidden only if some view has focus. The soft input mode below keeps
            // it hidden the next time the window gains focus.
            inputMethodManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
        }
        pActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public static int getResouceIdFromName(Context pContext, String pName) {
        // Returns -1 for a null or empty name. getIdentifier returns 0 when no drawable matches,
        // so callers must treat both -1 and 0 as not found.
        int result = -1;
        if (pName != null && !pName.equals("")) {
            String uri = "drawable/" + pName;
            result = pContext.getResources().getIdentifier(uri, null, pContext.getPackageName());
        }
        return result;
    }
    
    public static int getResId(String variableName, Context context, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // Reads a static int field, so the object passed to getInt is ignored. Any failure,
            // including a missing field, yields -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    // 1: 縦, 2: 横, 3: 正方形
    public static int getScreenOrientation(Activity activity) {
        Display getOrient = activity.getWindowManager().getDefaultDisplay();
        int orientation;
        // Compares the current display size in pixels, so the result follows rotation. A square
        // display gives 3 before width and height are compared.
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = 3;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = 1;
            } else {
                orientation = 2;
            }
        }
        return orientation;
    }
    
    /**
     * 1 (portrait) gives 3 or 4 columns. Any other value, including 3 (square), gives 4 or 5.
     * Exactly 6.5 inches counts as the smaller size.
     */
    public static int getNumberColumnForScreen(int pOrientation) {
        int ret;
        if (pOrientation == 1) {
            ret = (TwippleSizeHelper.getInstance().getDeviceInches() <= 6.5f) ? 3 : 4;
        } else {
            ret = (TwippleSizeHelper.getInstance().getDeviceInches() <= 6.5f) ? 4 : 5;
        }
        return ret;
    }
    
    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need
     *            to convert into pixels
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on
     *         device density
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where 1dp equals 1px. At 480 dpi, 10dp becomes 10 * 3 = 30px.
        // The float divisor keeps the ratio from being truncated.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    /**
     * This method converts device specific pixels to density independent
     * pixels.
     * 
     * @param px
     *            A value in px (pixels) unit. Which we need to convert into dp
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of the conversion above: at 480 dpi, 30px becomes 30 / 3 = 10dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
