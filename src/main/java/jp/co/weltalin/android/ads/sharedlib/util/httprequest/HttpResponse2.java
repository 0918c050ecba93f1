/*
 * Plain holder for the status code, message, headers and body of one HTTP exchange, filled by
 * HttpUrlConnectionClient.toResponse.
 */
package jp.co.weltalin.android.ads.sharedlib.util.httprequest;

import java.util.Map;

public class HttpResponse2 {
    /**
     * レスポンスコード
     */
    private int responseCode = -1;

    /**
     * レスポンスメッセージ
     */
    private String responseMessage = null;

    /**
     * レスポンスヘッダ
     */
    private Map<String, String> headers = null;

    /**
     * レスポンスボディ
     */
    private String body = null;

    /**
     * -1 means no status code was read.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public void setResponseMessage(String msg) {
        this.responseMessage = msg;
    }

    /**
     * The map is kept as given: it is the map the client built, or null if headers were never
     * read.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Null when the body could not be read.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

}
