/*
 * Immutable pair of a response body and an error code, with toString for logging.
 */
package jp.ne.calmebex.twipple.common;

/**
 * 同期サーバー呼び出しの結果。成功時の本文(失敗時は null)とエラーコード
 * (タイムアウトは -1、サーバーの "code"、それ以外は 0)を持つ。
 */
public class ReturnValue {

	private final String json;
	private final int code;

	public ReturnValue(String json, int code) {
		this.json = json;
		this.code = code;
	}

	public String getJson() {
		return json;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		// A null body prints as the text null, e.g. "code=0, json=null".
		return "code=" + code + ", json=" + json;
	}
}
