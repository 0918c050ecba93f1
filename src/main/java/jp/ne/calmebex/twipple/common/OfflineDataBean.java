/*
 * Mutable holder for one offline_data row, built either field by field through the no-arg
 * constructor and setters or all at once through the full constructor.
 */
package jp.ne.calmebex.twipple.common;

/**
 * offline_data テーブルの一行。オフライン時に失敗した同期処理(ミュートユーザー、下書き)を
 * 後で再送するために保存する。
 * text はリクエスト本文またはスクリーンネーム、id はミュートなら Twitter のユーザーID、
 * 下書きならローカルの下書きID(文字列)。
 */
public class OfflineDataBean {

	/**
	 * 種別。ordinal が offline_data.type に保存されるため、定数の順番を変えてはならない。
	 */
	public enum OfflineDataType {
		/**
		 * Stored as ordinal 0.
		 */
		OFFLINE_MUTE_USER,
		/**
		 * Stored as ordinal 1.
		 */
		OFFLINE_DRAFT
	}

	/**
	 * 操作。ordinal が offline_data.action に保存されるため、定数の順番を変えてはならない。
	 */
	public enum OfflineAction {
		/**
		 * Stored as ordinal 0; for example, inserting a new constant before DELETE would make
		 * saved rows with 2 read back as the new action.
		 */
		ADD,
		UPDATE,
		DELETE
	}

	/**
	 * Row key, separate from id, which holds the target user or draft id as a string.
	 */
	private int _id;
	/**
	 * Account the pending operation belongs to.
	 */
	private long accountId;
	private OfflineDataType type;
	private String text;
	private OfflineAction action;
	private String id;

	public OfflineDataBean() {
	}

	public OfflineDataBean(int _id, long accountId, OfflineDataType type, String text,
			OfflineAction action, String id) {
		this._id = _id;
		this.accountId = accountId;
		this.type = type;
		this.text = text;
		this.action = action;
		this.id = id;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public OfflineDataType getType() {
		return type;
	}

	public void setType(OfflineDataType type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public OfflineAction getAction() {
		return action;
	}

	public void setAction(OfflineAction action) {
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
