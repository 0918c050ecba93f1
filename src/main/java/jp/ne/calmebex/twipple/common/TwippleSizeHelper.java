/*
 * Holds screen measurements (main tab widget height, screen width and height, device size in
 * inches) in one lazily created shared instance, so values set in one place can be read anywhere
 * else; each field stays 0 until its setter is called.
 */
package jp.ne.calmebex.twipple.common;

public class TwippleSizeHelper {

	/**
	 * Reference size of 6.5 inches, exposed for callers; nothing in this class reads it.
	 */
	public static final float TABLET_SIZE_STANDART = 6.5f; // 6.5inch
	private int mainTabWidgetHeight;
	private int screenWidth;
	private int screenHeight;
	private float deviceInches;
	private static TwippleSizeHelper INSTANCE;

	public static TwippleSizeHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TwippleSizeHelper();
		}
		return INSTANCE;
	}

	public int getMainTabWidgetHeight() {
		return mainTabWidgetHeight;
	}

	public void setMainTabWidgetHeight(int mainTabWidgetHeight) {
		this.mainTabWidgetHeight = mainTabWidgetHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public float getDeviceInches() {
		return deviceInches;
	}

	public void setDeviceInches(float deviceInches) {
		this.deviceInches = deviceInches;
	}

}
