/*
 * Fetches the design catalog JSON from the URL in R.string.json_url and turns it into a list of
 * Category objects through DesignConvertor. For a Japanese-language device that is not an Amazon
 * build, it also fetches a reward-item list and passes the converted list to the convertor; any
 * failure there is logged and an empty list is used instead. setInteruptReader forwards an
 * interrupt flag to the single JSONReader that both reads share.
 */
package jp.ne.calmebex.twipple.design;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.DesignSelectUtil;

import org.json.JSONException;

public class DesignJSONReader {

	private Activity activity;
	private JSONReader reader;

	public DesignJSONReader(Activity activity) {
		this.activity = activity;
		reader = new JSONReader();
	}

	/**
	 * リモートにあるJSONデータを読み込んでリストにして返す。
	 * @return
	 * @throws JSONException 
	 */
	public List<Category> read() throws JSONException{
		String language = activity.getResources().getConfiguration().locale.getLanguage();
		String jsonStr = reader.read(activity, activity.getResources().getString(R.string.json_url));
		
		//報酬アイテムサーバからJSONデータを取得してパースする。
		List<String> editStocker = new ArrayList<String>();
		// Stays empty here and is passed to DesignConvertor as is.
		List<String> editStockerCheckin = new ArrayList<String>();
		
		//失敗しても良い？のでstringとしてデータを受け取る。
		if(!TwippleUtils.isAmazon(activity) && 
			(language.equals(Locale.JAPAN.toString()) || 
					language.equals(Locale.JAPANESE.toString()))){
			// The current local time in yyyyMMddHHmmss form is put into the reward-item URL.
			try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String includeTime = sdf.format(new Date());
					String getRewardItemUrl = DesignSelectUtil.makeGetRewardItemUrl(activity, includeTime, "");
					String jsonItemStr = reader.read(activity, getRewardItemUrl);
					editStocker = DesignSelectUtil.convertItemListToJsonString(activity, jsonItemStr, false);
				
			}catch(Exception e){
				MyLog.e("Twipple", e.getLocalizedMessage());
			}
		}
		return new DesignConvertor(activity, editStocker, editStockerCheckin).convert(jsonStr);		
	}

	public void setInteruptReader(boolean isInterupt){
		if(reader != null){
			reader.setInteruptThread(isInterupt);
		}
	}
}
