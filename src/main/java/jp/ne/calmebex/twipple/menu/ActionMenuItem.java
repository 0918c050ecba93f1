/*
 * Holds one action menu entry. The constructor resolves the title and icon once from resource ids
 * through the activity, and the setters can later replace them with ready-made values.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * アクションメニューの一項目。ID、タイトル、アイコン、バッジ数(0 はバッジなし)を持つ。
 */
public class ActionMenuItem {

	/**
	 * Fixed at construction; there is no setter.
	 */
	private int id;
	private String title;
	private Drawable icon;
	private int badgeNumber;

	/**
	 * @param activity リソースの解決に使う
	 * @param id メニューID
	 * @param titleRes タイトルの文字列リソース
	 * @param iconRes アイコンの drawable リソース
	 */
	public ActionMenuItem(Activity activity, int id, int titleRes, int iconRes) {
		this.id = id;
		this.title = activity.getString(titleRes);
		this.icon = activity.getResources().getDrawable(iconRes);
		// Starts at 0, so no badge is shown until setBadgeNumber is called.
		this.badgeNumber = 0;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getBadgeNumber() {
		return badgeNumber;
	}

	public void setBadgeNumber(int badgeNumber) {
		this.badgeNumber = badgeNumber;
	}
}
