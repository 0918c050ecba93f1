/*
 * Reads the app's user settings from the default SharedPreferences and turns the stored strings
 * and booleans into typed values, mostly the enums declared here. One shared instance holds the
 * preferences, resources and first Context it was built with, and most getters read from them.
 * Display colors come either from fixed resource colors or, when the chosen design is not a
 * built-in one, from a Design object deserialized from a cache file and held in memory. Some
 * getters also write back: an old update period, the LINE flag when LINE is missing, and the
 * design keys when the design file cannot be read.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.LineUtil;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Category;
import jp.ne.calmebex.twipple.design.Color;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;

/**
 * 各種設定を取得します。
 *
 */
public class SettingReader {

    /**
     * デザイン情報を格納するオブジェクトファイル名
     */
    public static final String DESIGN_FILE_NAME = "design.dat";

    /**
     * Chosen by getFontSize, which maps the stored "1".."5" onto these constants in declaration
     * order.
     */
    public static enum FontSize {
        VERYSMALL, SMALL, NORMAL,BIG,VERYBIG
    }

    /**
     * Chosen by autoRotation from stored "1".."3".
     */
    public static enum AutoRotationType {
        OS_SETTING, PORTRATE, LANDSCAPE
    }

    /**
     * Chosen by getIconSize from stored "1".."4"; no constant is chosen for other numbers.
     */
    public static enum IconSize {
        NONE,SMALL,NORMAL,BIG
    }

    public static enum DisplayName {
        USERNAME,FULL_NAME,BOTH        
    }

    /**
     * Chosen by getImageService from stored "1".."4".
     */
    public static enum ImageService {
        TWIPPLE_PHOTO, TWITPIC, YFROG, TWITTER
    }

    public static enum FileDepository {
        CACHE, SDCARD
    }

    /**
     * The first seven constants match stored design values "1".."7". OTHER marks a design value
     * that is not an integer, which makes the color getters use the cached Design.
     */
    public static enum BaseColor {
        BASE_COLOR_WHITE,
        BASE_COLOR_BLACK,
        BASE_COLOR_PINK,
        BASE_COLOR_BEIGE,
        BASE_COLOR_BLUE,
        BASE_COLOR_GREEN,
        BASE_COLOR_CHOCO_MINT,
        OTHER
    }

    public static enum DateFormatType {
        ABSOLUTE,
        RERATIVE
    }

    /**
     * Chosen by getGapReadDirection from stored "0" or "1".
     */
    public static enum GapReadDirection {
        BELOW, ABOBE
    }

    /**
     * Static, so they are set by the one constructor call and then read through the shared
     * instance.
     */
    private static SharedPreferences sp;
    private static Resources res;
    /**
     * The single instance handed out by getInstance.
     */
    private static SettingReader sr = null;
    /**
     * Only the Context from the first getInstance call is kept, and later callers' contexts are
     * ignored, so it is used for resources, the cache directory and the LINE check.
     */
    private Context context = null;

    /**
     * Loaded lazily by getCurrentDesign and cleared by setDefaultColor.
     */
    private Design currentDesign;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private List<Category> currentJson;

    /**
     * Built in the constructor as an android.resource URI for the bundled tweet sound, returned
     * when the default tweet sound is selected.
     */
    private static String TWIPPLE_DEFAULT_TWEET_NOTIFICATION_SOUND;

    private static String TWIPPLE_DEFAULT_DM_NOTIFICATION_SOUND;

    /**
     * Private so that getInstance is the only way in.
     */
    private SettingReader(Context context){
        this.context = context;
        // 設定読み込み
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        res = context.getResources();
        TWIPPLE_DEFAULT_TWEET_NOTIFICATION_SOUND = "android.resource://" + context.getPackageName() + "/" + R.raw.tweet;
        TWIPPLE_DEFAULT_DM_NOTIFICATION_SOUND = "android.resource://" + context.getPackageName() + "/" + R.raw.notify;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public synchronized static SettingReader getInstance(Context context){
        if (sr == null) {
            sr = new SettingReader(context);
        }
        return sr;
    }

    public boolean isAutoUpdateEnabled(){
        return sp.getBoolean("option_auto_update_key", true);
    }

    public int getAutoUpdatePeriod() {
        // Parses the stored string; a non-numeric value throws NumberFormatException. The default
        // is "15".
        int period = Integer.valueOf(sp.getString("option_auto_update_period_key", "15"));
        // A stored 1 is raised to 3 and written back, so for a stored "1" this call and every
        // later one return 3.
        if(period==1) {
            period = 3;
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("option_auto_update_period_key", "3");
            editor.commit();
        }
        return period;
    }

    public boolean notifyTimelineUpdateEnable(){
        return sp.getBoolean("option_auto_update_timeline_key", true);
    }

    public boolean notifyMentionUpdateEnable(){
        return sp.getBoolean("option_auto_update_mention_key", true);
    }

    public boolean notifyDirectMessageUpdateEnable(){
        return sp.getBoolean("option_auto_update_direct_message_key", true);
    }

    public boolean soundNotifyEnable(){
        return sp.getBoolean("option_auto_notification_method_sound_key", false);
    }

    public boolean viberationNotifyEnable(){
        return sp.getBoolean("option_auto_notification_method_viberation_key", true);
    }

    public boolean lightNotifyEnable(){
        return sp.getBoolean("option_auto_notification_method_light_key", true);
    }

    /**
     * Besides reading, this keeps the stored flag consistent with whether LINE is installed.
     */
    public boolean lineEnable(){
        boolean ret;
        // When LINE is absent the flag is saved as false, so after LINE is installed it stays off
        // until the user turns it on again.
        if(!LineUtil.lineInstalled(context)){
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("option_cooperation_service_line_enable", false);
            e.commit();
            ret = false;
        } else {
            ret =  sp.getBoolean("option_cooperation_service_line_enable", true);    
        }
        return ret;
    }

    public boolean serviceNotifyEnable(){
        return sp.getBoolean("option_auto_notification_method_service_notify_key", true);
    }

    public boolean hotWordEnable(){
        return sp.getBoolean("option_display_japanese_hot_keyword_key", true);
    }

    public boolean showAbsoluteTime(){
        return sp.getBoolean("option_display_absolute_time_key", true);       
    }

    /**
     * Maps the stored design value to a BaseColor. For example "5" gives BASE_COLOR_BLUE. A
     * numeric value outside 1..7, such as "9", leaves the WHITE set before the switch.
     */
    public BaseColor getBaseColor(){

        String s = sp.getString("option_display_design_key", "1");
        int val;
        BaseColor color;
        try {
            val = Integer.parseInt(s);
            color = BaseColor.BASE_COLOR_WHITE;
            switch (val) {
                case 1:
                    color = BaseColor.BASE_COLOR_WHITE;
                    break;
                case 2:
                    color = BaseColor.BASE_COLOR_BLACK;
                    break;
                case 3:
                    color = BaseColor.BASE_COLOR_PINK;
                    break;
                case 4:
                    color = BaseColor.BASE_COLOR_BEIGE;
                    break;
                case 5:
                    color = BaseColor.BASE_COLOR_BLUE;
                    break;
                case 6:
                    color = BaseColor.BASE_COLOR_GREEN;
                    break;
                case 7:
                    color = BaseColor.BASE_COLOR_CHOCO_MINT;
                    break;
            }
        } catch (NumberFormatException e) {
            color = BaseColor.OTHER;
        }

        return color;
    }

    /**
     * Returns the tweet text color as an ARGB int. The built-in light designs share
     * primary_text_light, black uses primary_text_dark, and OTHER uses the cached Design.
     */
    public int getTextColor(){

        int textColor = 0;

        BaseColor baseColor = getBaseColor();

        switch (baseColor) {
            case BASE_COLOR_WHITE:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case BASE_COLOR_BLACK:
                textColor = context.getResources().getColor(android.R.color.primary_text_dark);
                break;
            case BASE_COLOR_PINK:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case BASE_COLOR_BEIGE:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case BASE_COLOR_BLUE:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case BASE_COLOR_GREEN:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case BASE_COLOR_CHOCO_MINT:
                textColor = context.getResources().getColor(android.R.color.primary_text_light);
                break;
            case OTHER:
                // May read and deserialize the design file on first use. If no design can be
                // loaded the result stays 0.
                Design design = getCurrentDesign();
                if(design != null){
                    Color color = design.getText_tweet();
                    int colorR = color.getColorR();
                    int colorG = color.getColorG();
                    int colorB = color.getColorB();
                    // Builds an opaque color from the design's 0..255 RGB parts, for example (255,
                    // 0, 0) gives 0xFFFF0000.
                    textColor = android.graphics.Color.rgb(colorR,colorG, colorB);    
                }
            break;
        }


        return textColor;
    }

    /**
     * Same BaseColor dispatch as getTextColor, but with a separate background resource for each
     * built-in design and the design's background color for OTHER; 0 when no design loads.
     */
    public int getBackgroundColor(){

        int bgColor = 0;

        BaseColor baseColor = getBaseColor();

        switch (baseColor) {
            case BASE_COLOR_WHITE:
                bgColor = context.getResources().getColor(android.R.color.background_light);
                break;
            case BASE_COLOR_BLACK:
                bgColor = context.getResources().getColor(android.R.color.background_dark);
                break;
            case BASE_COLOR_PINK:
                bgColor = context.getResources().getColor(R.color.bg_normal_pink);
                break;
            case BASE_COLOR_BEIGE:
                bgColor = context.getResources().getColor(R.color.bg_normal_beige);
                break;
            case BASE_COLOR_BLUE:
                bgColor = context.getResources().getColor(R.color.bg_normal_blue);
                break;
            case BASE_COLOR_GREEN:
                bgColor = context.getResources().getColor(R.color.bg_normal_green);
                break;
            case BASE_COLOR_CHOCO_MINT:
                bgColor = context.getResources().getColor(R.color.bg_normal_choco_mint);
                break;
            case OTHER:
                Design design = getCurrentDesign();
                if(design != null){
                    Color color = design.getBackground();
                    int colorR = color.getColorR();
                    int colorG = color.getColorG();
                    int colorB = color.getColorB();
                    bgColor = android.graphics.Color.rgb(colorR, colorG, colorB);
                }
                break;
        }
        return bgColor;
    }

    public FontSize getFontSize(){

        String s = sp.getString("option_display_font_size_key", "3");

        // Parse errors are not caught here, so a non-numeric stored value throws. Numbers outside
        // 1..5 keep NORMAL.
        int val = Integer.parseInt(s);
        FontSize fontSize = FontSize.NORMAL;
        switch (val) {
        case 1:
            fontSize = FontSize.VERYSMALL;
            break;
        case 2:
            fontSize = FontSize.SMALL;
            break;
        case 3:
            fontSize = FontSize.NORMAL;
            break;
        case 4:
            fontSize = FontSize.BIG;
            break;
        case 5:
            fontSize = FontSize.VERYBIG;
            break;
        }


        return fontSize;

    }

    public boolean showThumnail(){
        return sp.getBoolean("option_display_thumbnail_key", true);
    }

    public boolean thumbnailQualityIsHigh(){
        return sp.getBoolean("option_display_thumbnail_quality_key", false);
    }

    public AutoRotationType autoRotation(){

        String s = sp.getString("option_auto_rotation_key", "1");

        // Unknown numbers keep OS_SETTING; the chosen value is logged.
        int val = Integer.parseInt(s);
        AutoRotationType t = AutoRotationType.OS_SETTING;
        switch (val) {
        case 1:
            t = AutoRotationType.OS_SETTING;
            break;
        case 2:
            t = AutoRotationType.PORTRATE;
            break;
        case 3:
            t = AutoRotationType.LANDSCAPE;
            break;
        }
        MyLog.d("Twipple", "AutoRotationType:" + t.toString());
        return t;
    }

    /**
     * Returns the upload size for the photo service. A stored 0, which is also the default when
     * the key is missing, is replaced by the first entry of the size array resource.
     */
    public int getTwipplePhotoSize(){
        String s = sp.getString("option_cooperation_service_twipple_photo_size_key",
                String.valueOf(0));
        int val = Integer.parseInt(s);
        if(val == 0){
            val = Integer.parseInt(res.getStringArray(R.array.option_cooperation_service_twipple_photo_size_key)[0]);
        }
        return val;
    }

    /**
     * Returns the compression setting for photo uploads; a stored or default 0 is replaced by the
     * fourth entry (index 3) of the compress value array resource.
     */
    public float getTwipplePhotoCompress(){
        String s = sp.getString("option_cooperation_service_twipple_photo_compress_key",
                String.valueOf(0));
        float val = Float.parseFloat(s);
        if(val == 0){
            val = Float.parseFloat(res.getStringArray(
                    R.array.option_cooperation_service_twipple_photo_compress_value)[3]);
        }
        return val;
    }

    public String getBitlyUser(){
       return sp.getString("option_cooperation_service_bitly_user_key", "");
    }

    public String getBitlyApiKey(){
        return sp.getString("option_cooperation_service_bitly_apikey", "");
    }

    public String getInstapaperUser() {
        return sp.getString("option_cooperation_service_instapaper_user_key", "");
    }

    public String getInstapaperPassword() {
        return sp.getString("option_cooperation_service_instapaper_key_password_key", "");
    }

    public String getReadItLaterUser() {
        return sp.getString("option_cooperation_service_read_it_later_user_key", "");
    }

    public String getReadItLaterPassword() {
        return sp.getString("option_cooperation_service_read_it_later_password_key", "");
    }


    /**
     * The count is stored as a string; the default is "50" and a non-numeric value throws.
     */
    public int getNumberOfTweets() {
       return Integer.valueOf(sp.getString("option_number_of_tweets_key", "50"));
    }

    /**
     * Reads from the preferences of the given Context rather than the shared field, which the
     * local variable hides. Numbers outside 1..4 fall back to TWIPPLE_PHOTO.
     */
    public ImageService getImageService(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sp.getString("option_cooperation_image_service_key", "1");
        int val = Integer.parseInt(s);
        ImageService ret = ImageService.TWIPPLE_PHOTO;
            switch (val) {
            case 1:
                ret = ImageService.TWIPPLE_PHOTO;
                break;
            case 2:
                ret = ImageService.TWITPIC;
                break;
            case 3:
                ret = ImageService.YFROG;
                break;
            case 4:
                ret = ImageService.TWITTER;
                break;
            }
            return ret;
    }

    /**
     * Returns null for any stored number other than 1..4; callers receive that null as is.
     */
    public IconSize getIconSize() {
         String s = sp.getString("option_display_icon_size_key", "3");

        IconSize ret = null;
        switch (Integer.parseInt(s)) {
        case 1:
            ret = IconSize.NONE;
            break;
        case 2:
            ret = IconSize.SMALL;
            break;
        case 3:
            ret = IconSize.NORMAL;
            break;
        case 4:
            ret = IconSize.BIG;
            break;
        }
        return ret;
    }

    /**
     * Only "1" and "2" map to a size; anything else returns null.
     */
    public ProfileImageSize getIconQuality() {
         String s = sp.getString("option_display_icon_quality_key", "2");

        ProfileImageSize ret = null;
        switch (Integer.parseInt(s)) {
        case 1:
            ret = ProfileImageSize.NORMAL;
            break;
        case 2:
            ret = ProfileImageSize.BIGGER;
            break;
        }
        return ret;
    }

    public boolean confirmSendTweetEnabled(){
        return sp.getBoolean("option_send_tweet_confirm_key", false);
    }

    public boolean confirmBackupTweetEnabled(){
        return sp.getBoolean("option_draft_key", true);
    }

    public boolean showHighSpeedScrollbar() {
         return sp.getBoolean("option_display_high_speed_scrollbar_key", true);
    }

    public boolean updateTimelineAfterTransmission() {
        return sp.getBoolean("option_tweet_timeline_update_key", true);
    }

    /**
     * Returns the app cache directory for "1" or the SD card directory from TwippleUtils for "2";
     * any other value returns null.
     */
    public File getFileDepository(Context context) {
        String s = sp.getString("option_file_depository_key", "1");
        File ret = null;
        switch (Integer.parseInt(s)) {
        case 1:
            ret = context.getCacheDir();
            break;
        case 2:
            ret = TwippleUtils.getSDcardTwippleDir(context);
            break;

        }
        return ret;
    }

    /**
     * Returns the packaged default sound URI unless the default flag is off. In that case it
     * returns the user's chosen URI string, which is empty if none was saved.
     */
    public String getTweetNotificationSoundUrl(){

        boolean isDefault = sp.getBoolean("option_default_tweet_notification_sound_key", true);

        String urlStr;

        if(isDefault){
            urlStr = TWIPPLE_DEFAULT_TWEET_NOTIFICATION_SOUND;
        } else {
            urlStr = sp.getString("option_change_tweet_notification_key", "");
        }

        return urlStr;    

    }

    /**
     * Same choice as getTweetNotificationSoundUrl, using the DM keys and the bundled notify sound.
     */
    public String getDmNotificationSoundUrl(){

        boolean isDefault = sp.getBoolean("option_default_dm_notification_sound_key", true);

        String urlStr;

        if(isDefault){
            urlStr = TWIPPLE_DEFAULT_DM_NOTIFICATION_SOUND;
        } else {
            urlStr = sp.getString("option_change_dm_notification_key", "");
        }
        return urlStr;
    }

    /**
     * Deserializes the saved Design from the cache directory. It returns null when the file does
     * not exist. When reading fails, the design preference is reset to white and the file is
     * removed.
     */
    public Design readDesignfile(Context context) {
        Design design = null;
        // The file name is appended directly to the cache directory's path string.
        String filePath = context.getCacheDir() + DESIGN_FILE_NAME;
        
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        
        File designFile = new File(filePath);
        
        try {
            boolean isCached = designFile.exists(); 
            if (isCached) {
                fis = new FileInputStream(filePath);
                ois = new ObjectInputStream(fis);
                
                design = (Design)ois.readObject();
                
                // A file that holds a null object is deleted so it is not read again.
                if(design == null){
                    designFile.delete();
                }     
            } 
        } catch (Exception e){
         
            // Any failure, such as a missing or changed class or a corrupt stream, resets the
            // design keys. After that getBaseColor returns WHITE and the OTHER branch no longer
            // asks for this file.
            setDefaultColor();
            designFile.delete();
            
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream under it. The else
            // branch covers the case where the ObjectInputStream constructor threw after the file
            // was opened.
            if(ois != null){
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return design;
        
    }
    
    /**
     * Drops the in-memory design and stores the white design as the current choice, with an empty
     * category. The design name comes from the string resource.
     */
    public void setDefaultColor() {
        setCurrentDesign(null);
        
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString("option_display_design_category_key", "");
        e.putString("option_display_design_key", "1");
        e.putString("option_display_design_name_key",context.getString(R.string.option_display_design_white_title));
        e.commit();
    }

    public void setCurrentDesign(Design design){
        this.currentDesign = design;
    }

    /**
     * Loads the design from the cache file on first use. If that load yields null, the next call
     * tries the file again.
     */
    public Design getCurrentDesign(){
        if(currentDesign == null){
            currentDesign = readDesignfile(context);
        }
        return this.currentDesign;
    }

    public List<Category> getCurrentJson() {
        return currentJson;
    }

    public void setCurrentJson(List<Category> currentJson) {
        this.currentJson = currentJson;
    }

    /**
     * Unknown numbers fall back to BELOW through the default branch; a non-numeric value throws.
     */
    public GapReadDirection getGapReadDirection() {
        int val = Integer.parseInt(sp.getString("option_gap_acquisition_key", "0"));
        GapReadDirection gap;
        switch(val){
        case 0:
            gap = GapReadDirection.BELOW;
            break;
        case 1:
            gap = GapReadDirection.ABOBE;
            break;
        default:
            gap = GapReadDirection.BELOW;
        }
        return gap;
    }   
}
