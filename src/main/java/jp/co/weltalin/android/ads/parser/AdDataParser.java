/*
 * Sends an ads JSON string to the parser that matches its ad type string and returns that parser's
 * list. An empty JSON string, an empty type or an unknown type gives null rather than an empty
 * list. A JSONException from the chosen parser is not caught here and reaches the caller.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONException;

/**
 * JSONを各AD種別にわけるクラス
 */
public class AdDataParser {

	/**
	 * 各AD種別分岐処理
	 *
	 * @param json 広告JSON
	 * @param adType AD種別
	 * @return 解析結果。JSONかAD種別が空、またはAD種別が対象外の場合null
	 * @throws JSONException 解析に失敗した場合
	 */
	public static List<AdItem> parseAds(String json, String adType) throws JSONException {

		List<AdItem> ads = null;

		if(TextUtils.isEmpty(json)) {
			YJAdLogger.warning("AD JSON is null");
			return ads;
		}

		if(TextUtils.isEmpty(adType)) {
			YJAdLogger.warning("AdType is null");
			return ads;
		}

		// Type names are matched exactly and case-sensitively; for example, "ydn_banner" goes to
		// YdnBannerParser, while "YDN_BANNER" falls through to the unknown-type branch.
		if(adType.equals("premium_banner")) {
			ads = PremiumBannerParser.parsePremiumBanners(json);
		} else if(adType.equals("ydn_banner")) {
			ads = YdnBannerParser.parseYdnBanners(json);
		} else if(adType.equals("appli_banner")) {
			ads = AppliBannerParser.parseAppliBanners(json);
		} else if(adType.equals("appli_list_banner")) {
			ads = AppliListBannerParser.parseAppliListBanners(json);
		} else {
			// 対象外のAD種別の場合
			YJAdLogger.warning("Invalid AdType : " + adType);
		}

		return ads;
	}
}
