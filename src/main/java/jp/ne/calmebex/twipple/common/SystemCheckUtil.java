package jp.ne.calmebex.twipple.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import java.util.List;

/**
 * Class for various system checks.
 * 
 */
public class SystemCheckUtil {

    /**Instance*/
    public static SystemCheckUtil INSTANCE;
    /**Application context*/
    private Context mContext;

    /**
     * コンストラクタ
     * @param context
     */
    public SystemCheckUtil(Context context){
        // The context is kept as given. getInstance reuses the first instance, so contexts passed
        // in later calls are ignored.
        mContext = context;
    }
    
    /**
     * シングルトン取得メソッド。
     * @param context
     * @return
     */
    public static SystemCheckUtil getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new SystemCheckUtil(context);
        }
        return INSTANCE;
    }
    
    /**
     * ネットワークオンライン判定メソッド。
     * <br>オンライン：true オフライン：false
     * @return
     */
    public boolean isOnline(){
        ConnectivityManager connMgr =  (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        return connMgr.getActiveNetworkInfo() == null ? false : connMgr.getActiveNetworkInfo().isConnected() ;
    }

    /**
     * 外部ストレージ利用可能判定メソッド。
     * <br>利用可能：true 利用不可：false
     * @return
     */
    public boolean isStorageMount(){
        // "mounted" is the value of Environment.MEDIA_MOUNTED. A read-only mount reports a
        // different state and returns false.
        return Environment.getExternalStorageState().equals("mounted") ? true : false;
    }

    /**
     * Intentを処理できるActivityが存在するか判定するメソッド。
     * <br>有りならtrue、なしならfalseを返す。
     * @param ctx
     * @param intent
     * @return
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        // flags value =>  bit mask indicating which categories of Component you are expecting to be returned. 
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * buildバージョン判定用メソッド
     * @param minimum_version
     * @return
     */
    public static boolean checkBuildVersion(int minimum_version){
        return Build.VERSION.SDK_INT >= minimum_version ? true : false;
    }

    /**
     * 端末のフィーチャー存在チェック
     * @param context
     * @param feature
     * @return
     */
    public static boolean checkFeature(Context context, String feature){
        boolean ret = false;
        // A null context or package manager yields false instead of throwing.
        if(context != null && context.getPackageManager() != null){
            ret = context.getPackageManager().hasSystemFeature(feature);
        }
        return ret;
    }
    
    /**
     * カメラの判定
     * @param context
     * @return
     */
    public static boolean checkCamera(Context context) {
        // FEATURE_CAMERA means the back-facing camera, so a device with only a front camera
        // returns false.
        return checkFeature(context, PackageManager.FEATURE_CAMERA);
    }
    
}
