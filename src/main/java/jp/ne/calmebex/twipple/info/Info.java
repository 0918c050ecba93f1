/*
 * Serializable holder for one notice, with its schedule, body and the optional design and item
 * fields. convertInfoType turns the numeric JSON type into an InfoType without touching this
 * object's own type, so a caller passes its result to setType. An unset type stays NORMAL, and an
 * unset item name and image URL stay empty strings, so code reading them gets "" rather than null.
 */
package jp.ne.calmebex.twipple.info;

import java.io.Serializable;
import java.util.Date;

/**
 * おしらせ1件を保持するデータクラス
 */
public class Info implements Serializable {

	/** シリアライズ */
	private static final long serialVersionUID = 1L;

	/**
	 * おしらせの種別
	 */
	public enum InfoType {
		/** 通常のおしらせ (type 0 と未知の値) */
		NORMAL,
		/** デザイン配布のおしらせ (type 1) */
		DESIGN
	}

	/** ID */
	private int id;

	/** 未読かどうか */
	private boolean isNew;

	/** タイトル */
	private String title;

	/** 種別 */
	private InfoType type = InfoType.NORMAL;

	/** 日付 */
	private Date date;

	/** 表示開始日時 */
	private Date startDay;

	/** 表示終了日時 */
	private Date endDay;

	/** 本文 (URL またはパス) */
	private String body;

	/** リワードボタンの文言 (未設定なら null) */
	private String buttonText;

	/** デザイン設定ボタンの文言 (未設定なら null) */
	private String settingButtonText;

	/** デザインID */
	private String designId;

	/** アイテム識別子 */
	private String itemId;

	/** アイテム価格 */
	private int itemPrice;

	/** アイテム名 (未設定なら "") */
	private String itemName = "";

	/** アイテム画像URL (未設定なら "") */
	private String itemImageUrl = "";

	/**
	 * JSONの type 値を種別に変換する。
	 * @param type type 値
	 * @return 種別 (1 は DESIGN、それ以外は NORMAL)
	 */
	public InfoType convertInfoType(int type) {
		// Only 1 maps to DESIGN; for example, 0, 2 or -1 all give NORMAL, so a type value unknown
		// to this code falls back to a normal notice.
		if (type == 1) {
			return InfoType.DESIGN;
		}
		return InfoType.NORMAL;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public InfoType getType() {
		return type;
	}

	public void setType(InfoType type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * startDay and endDay have setters but no getters here; toString is the only place in this
	 * class that reads them.
	 */
	public void setStartDay(Date startDay) {
		this.startDay = startDay;
	}

	public void setEndDay(Date endDay) {
		this.endDay = endDay;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getSettingButtonText() {
		return settingButtonText;
	}

	public void setSettingButtonText(String settingButtonText) {
		this.settingButtonText = settingButtonText;
	}

	public String getDesignId() {
		return designId;
	}

	public void setDesignId(String designId) {
		this.designId = designId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public int getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(int itemPrice) {
		this.itemPrice = itemPrice;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemImageUrl() {
		return itemImageUrl;
	}

	public void setItemImageUrl(String itemImageUrl) {
		this.itemImageUrl = itemImageUrl;
	}

	/**
	 * プリントデバック用
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Item and design fields are not printed. The trailing newline puts each notice on its own
		// line when several are printed together.
		sb.append("id:" + id + " new:" + isNew + " type:" + type + " title:" + title
				+ " date:" + date + " start:" + startDay + " end:" + endDay + " body:" + body + "\n");
		return sb.toString();
	}
}
