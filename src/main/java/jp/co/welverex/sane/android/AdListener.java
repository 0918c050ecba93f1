package jp.co.welverex.sane.android;

public interface AdListener {

	/**
	 * onReceiveAd は広告受信に成功した時に呼ばれます。
	 */
	public void onReceiveAd();

	/**
	 * onFailedToReceiveAd は広告受信に失敗した時に呼ばれます。
	 * 
	 * @param errType 失敗の種別
	 */
	public void onFailedToReceiveAd(ErrorType errType);
}
