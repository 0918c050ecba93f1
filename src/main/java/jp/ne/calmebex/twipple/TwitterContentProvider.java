/*
 * A content provider whose data operations do nothing: query and insert return null, and delete
 * and update return 0. Only getType does work. It maps the URI path prefix to an authority string
 * that depends on whether the app is the pro build.
 */
package jp.ne.calmebex.twipple;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

public class TwitterContentProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

    @Override
    public String getType(Uri uri) {
		 MyLog.d("Twipple", getClass().getSimpleName() + ".getType uri=" + uri );
		 String lastPath = uri.getPath();
		 MyLog.d("Twipple", "LastPath=" + lastPath);
		 
		 String scheme = TwippleUtils.isPro(getContext())? "content://net.twipple_pro.provider":"content://net.twipple.provider";
		 scheme = scheme.replace("content://", "");
		 
		 if( lastPath.startsWith("/user") ){
			 scheme += "/user";
		 }else if( lastPath.startsWith("/search") ){
			 scheme += "/search";
		 }else if( lastPath.startsWith("/url") ){
			 scheme += "/url";
		 }else if( lastPath.startsWith("/keyword") ){
			 scheme += "/keyword";
			 
			 // 流れてきたキーワードは、ここでトラッキングを行う
			 TrackingUtil.trackEvent(getContext(), "KeywordLink", "Click",lastPath);
		 }else{
			 return uri.toString();
		 }
				 
		 return scheme;
    }
}
