/*
 * Lets the user turn the LINE cooperation setting on or off with two radio buttons, and stores the
 * choice in the default SharedPreferences under one boolean key. When LINE is not installed, both
 * buttons are disabled and the setting is shown as off. Pressing back returns the current choice
 * to the caller as a RESULT_OK extra.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.LineUtil;
import jp.ne.calmebex.twipple.common.TrackingUtil;

/**
 * 
 * LINE設定画面
 *
 */
public class LineSettingActivity extends Activity {

	/**
	 * Result extra key that carries the boolean choice when the screen closes via the back key.
	 */
	public static final String PARAM_LINE_ENABLE = "PARAM_LINE_ENABLE";
	
	/**
	 * Mirrors the checked button, and is the value onKeyDown returns.
	 */
	private boolean lineEnable = true;
    
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			RadioButton radioButton = (RadioButton)findViewById(checkedId);
			
			// The group's first child counts as "on" and any other child as "off", so the button
			// order in the layout decides the meaning.
			if(group.getChildAt(0) == radioButton){
				lineEnable = true;
			} else {
				lineEnable = false;
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LineSettingActivity.this);
	        SharedPreferences.Editor e = pref.edit();
	        e.putBoolean("option_cooperation_service_line_enable", lineEnable);
	        e.commit();
		}
	};
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_setting_activity);
        
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroupLineEnable);
        // The listener is attached before the check calls below, so any check that changes the
        // selection also writes the preference. With LINE absent this can store false.
        radioGroup.setOnCheckedChangeListener(listener);
        
        boolean lineInstalled  =  LineUtil.lineInstalled(this);
        if(!lineInstalled){
        	for (int i = 0; i < radioGroup.getChildCount() ; i++) {
        		RadioButton radioButton = (RadioButton)radioGroup.getChildAt(i);
        		radioButton.setEnabled(false);
        	}
        	radioGroup.check(R.id.radioGroupLineEnableOff);
        	lineEnable = false;
        } else {
		    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		    // A missing key defaults to true, so a fresh install with LINE present starts with the
		    // setting on.
		    lineEnable = pref.getBoolean("option_cooperation_service_line_enable", true);
		    if(lineEnable){
		    	radioGroup.check(R.id.radioGroupLineEnableOn);
		    }else{
		    	radioGroup.check(R.id.radioGroupLineEnableOff);
		    }
        }
    }

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only the back key sets a result here.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra(PARAM_LINE_ENABLE, lineEnable);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
