/*
 * Builds an ad view for AdapterBase by finding a layout resource named adpapri through reflection
 * on the app's generated R$layout class, inflating it, and checking that its root is the imported
 * AdView. On success it routes that view's listener callbacks to recived() and failed(), then
 * starts loading and showing before returning it. Any missing class, field or wrong root type
 * returns null instead. destroy hides and cancels the view.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.jalreza.AdapterBase;

import java.lang.reflect.Field;
import java.util.Map;

import jp.co.dorvalio.smarti.android.AdView;
import jp.co.dorvalio.smarti.android.AdViewListener;

public class AdPapriAdapter extends AdapterBase {
	private static final String TAG = "AdPapriAdapter";

	@Override
	protected View createView(Activity activity, Map<String, String> extras, int width, int height) {
		AdView adview = null;

		Class<?> Rlayoutclass = null;
		try {
			// R$layout is the nested class the Android build generates for layout ids; it is
			// looked up under the app's package name, so an R class in another package is not
			// found.
			Rlayoutclass = Class.forName(activity.getPackageName() + ".R$layout");
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}
		
		if (Rlayoutclass == null) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}
		
		Field adpapriField = null;
		try {
			adpapriField = Rlayoutclass.getField("adpapri");
		} catch (SecurityException e) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		} catch (NoSuchFieldException e) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}

		if (adpapriField == null) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}
		
		Object adpaprilayoutidInt = null;
		try {
			// The field is static, so get takes null; its value is the layout's resource id.
			adpaprilayoutidInt = adpapriField.get(null);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		} catch (IllegalAccessException e) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}

		if (adpaprilayoutidInt == null || !(adpaprilayoutidInt instanceof Integer)) {
			Log.d(TAG, "Nothing res/layout/adpapri.xml");
			return adview;
		}

		int adpaprilayoutid = (Integer)adpaprilayoutidInt;

		// AdPapriが存在

		View view = View.inflate(activity, adpaprilayoutid, null);
		// A layout whose root is another view type yields null, the same as a missing layout.
		if (!(view instanceof AdView)) {
			return adview;
		}

		adview = (AdView) view;

		// onAdLoaded maps to recived(), both onAdNothing and onException map to failed(), and
		// expand events are ignored.
		adview.setAdViewListener(new AdViewListener() {

			@Override
			public void onAdLoaded() {
				recived();
			}

			@Override
			public void onAdNothing() {
				failed();
			}

			@Override
			public void onException(Exception arg0) {
				Log.w(TAG, "onException ", arg0);
				failed();
			}

			@Override
			public void onInteractiveAdExpand() {
			}
		});

		// Both calls run before the view is returned, so the caller receives a view that has
		// already started loading.
		adview.loadAd();
		adview.showAd();

		return adview;
	}

	@Override
	protected void destroy(View view) {
		try {
			// The cast is inside the try, so a view of another type is only logged.
			AdView ad = (AdView) view;
			ad.hideAd();
			ad.cancel();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}
}
