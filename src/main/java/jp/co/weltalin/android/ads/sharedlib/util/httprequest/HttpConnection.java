/*
 * Declares the steps of one HTTP exchange as separate calls on a stateful object, so a driver such
 * as HttpRequestExecutor can run them in order and log between them. Each step keeps what it reads
 * inside the implementation, and toResponse gathers those stored results at the end. A null from
 * prepareUrl tells the driver to stop before any header or connect step. HttpUrlConnectionClient
 * relies on prepareUrl having created its connection before the later steps run.
 */
package jp.co.weltalin.android.ads.sharedlib.util.httprequest;

/**
 * HttpResquest実行のためのインターフェース
 * 呼び出し順序はたとえば次の通り。
 * begin() -> prepareUrl() -> setRequestHeaders() -> setRequestMethod() -> connect() ->
 * getResponseCode() -> getResponseMessage() -> readResponseHeaders() -> readResponseBody() ->
 * disconnect()
 */
public interface HttpConnection {

    /**
     * "Bearer " is 7 characters long; HttpUrlConnectionClient adds 8 to this to decide how much of
     * an Authorization header value stays visible in logs.
     */
    public static final int AUTH_PREFIX_LENGTH = "Bearer ".length();

    /**
     * HTTP接続方法を確定する。
     */
    void begin();

//------------------------------------------------------------------------------------------------

    /**
     * URLを検証し、接続を生成する。
     *
     * @return リクエストURL、不正な場合はnull
     */
    String prepareUrl();

//------------------------------------------------------------------------------------------------

    /**
     * リクエストヘッダの設定と出力
     */
    void setRequestHeaders();

//------------------------------------------------------------------------------------------------

    /**
     * connectionにrequestMethod他を設定
     */
    void setRequestMethod();

//------------------------------------------------------------------------------------------------

    /**
     * 接続の開始。
     */
    void connect();

//------------------------------------------------------------------------------------------------

    /**
     * レスポンスコートの取得
     * @return HTTPステータスコード
     */
    int getResponseCode();

    /**
     * レスポンスメッセージの取得
     * @return レスポンスメッセージ
     */
    String getResponseMessage();

//------------------------------------------------------------------------------------------------

    /**
     * レスポンスヘッダの読み出し
     */
    void readResponseHeaders();

//------------------------------------------------------------------------------------------------

    /**
     * レスポンスボディの読み出し
     * @return レスポンスボディ
     */
    String readResponseBody();

//------------------------------------------------------------------------------------------------

    /**
     * 接続終了
     */
    void disconnect();

//------------------------------------------------------------------------------------------------

    /**
     * これまでの処理で得られた結果を1つのHttpResponseオブジェクトにまとめる
     * @return HTTPリクエストの結果
     */
    HttpResponse2 toResponse();

}
