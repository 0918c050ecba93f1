package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreator;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.util.LinkMaker;

/*
 * ライセンス、コピーライト表示画面
 * 
 */

public class LicenseActivity extends Activity {
	
	protected TitlebarCreator titlebarCreator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and window features are set before super.onCreate and setContentView, because
		// window features must be requested before content is added.
		TwippleUtils.setDefaultTheme(this);
		TwippleUtils.requestWindowFeature(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		
		//au版
		if (getResources().getInteger(R.integer.is_au) == 1) {
			TextView tv = (TextView) findViewById(R.id.poweredby);
			Map<String, String> map = new HashMap<String, String>();
			map.put("Twitter", "http://twitter.com/");
			tv.setText(LinkMaker.createSpannableString(this, 
					getString(R.string.license_powered_by_for_au), map));
		}
		
		titlebarCreator = new TitlebarCreator(this);
	    titlebarCreator.setTitleText(getString(R.string.option_version_info));
	    titlebarCreator.setSubmenuButton(this);
	    titlebarCreator.hideMyIcon();
		
		// バージョン情報
		TextView version = (TextView) findViewById(R.id.version);
		String ver = null;
		try {
			PackageManager pm = getPackageManager();
			String versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
			// The text is "Version:" followed directly by the package's versionName, with no
			// space. If the lookup throws, ver stays null.
			ver = "Version:" + versionName;
		} catch (Exception e) {
			;
		}
		version.setText(ver);

		// Powered by
		TextView poweredby = (TextView) findViewById(R.id.poweredby);
		// LinkMovementMethod makes the link spans in these views respond to taps.
		poweredby.setMovementMethod(LinkMovementMethod.getInstance());

		// Copyright
		TextView copyright = (TextView) findViewById(R.id.copyright);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
		// au版の場合
		if (getResources().getInteger(R.integer.is_au) == 1) {
			Map<String,String> map = new HashMap<String, String>();
			map.put("サンプル商事", "http://www.company.example/");
			copyright.setText(LinkMaker.createSpannableString(this, 
					getString(R.string.license_copyright_for_au),
					map));
		}
		
	}
	
	@Override
	protected void onStart() {
		// The view event is tracked before super.onStart runs.
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
	
}
