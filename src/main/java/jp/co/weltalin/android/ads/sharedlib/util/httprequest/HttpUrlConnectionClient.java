/*
 * Carries out one HTTP GET or POST over HttpURLConnection and keeps the connection and every piece
 * of the result in instance fields, so each HttpConnection step picks up where the previous one
 * stopped. prepareUrl creates the connection, which the header, method, connect and response steps
 * then use in turn. The response code and message are saved only by their getters, and the headers
 * and body only by their read methods. A failure in a later step is logged and leaves the matching
 * field at its starting value, which toResponse copies into the result.
 */
package jp.co.weltalin.android.ads.sharedlib.util.httprequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import jp.co.weltalin.android.ads.sharedlib.util.StringMasker;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * HttpURLConnectionを用いてのHTTPリクエストの実行
 *
 */
public class HttpUrlConnectionClient implements HttpConnection {
    /**
     * HTTP接続オブジェクト : HTTP or HTTPS
     */
    private HttpURLConnection connection = null;

    /**
     * 実行メソッド (1: GET, 2: POST)
     */
    private int method = 0;

    /**
     * リクエストURL
     */
    private String url = null;

    /**
     * リクエストヘッダ
     */
    private Map<String, String> requestHeaders = null;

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
    private Map<String, String> responseHeaders = null;

    /**
     * レスポンスボディ
     */
    private String responseBody = null;


    /**
     * コンストラクタ
     *
     * @param method リクエスト実行メソッド
     * @param url リクエストURL
     * @param requestHeaders リクエストヘッダ
     */
    public HttpUrlConnectionClient(int method, String url, Map<String, String> requestHeaders) {
        // Only stores the arguments; no connection exists until prepareUrl runs.
        this.method = method;
        this.url = url;
        this.requestHeaders = requestHeaders;
    }


    @Override
    public void begin() {
        YJAdLogger.debug("HTTP Request with : HttpURLConnection");
    }

    @Override
    public String prepareUrl() {
        // A null or malformed URL, or a failure to open the connection, returns null and leaves
        // the connection unset.
        if (url == null) {
            return null;
        }

        URL reqUrl = null;
        try {
            reqUrl = new URL(url);
        } catch (MalformedURLException e) {
            YJAdLogger.error("Invalid request URL : " + url);
            YJAdLogger.error(e.toString());
            return null;
        }

        try {
            // The scheme is parsed a second time; an "https" URL yields an HttpsURLConnection,
            // which still fits the HttpURLConnection field.
            if (isHttps(url)) {
                connection = (HttpsURLConnection) reqUrl.openConnection();
            } else {
                connection = (HttpURLConnection) reqUrl.openConnection();
            }

        } catch (IOException e) {
            YJAdLogger.error("Failed to create connect instance");
            YJAdLogger.error(e.toString());
            return null;
        }

        return url;
    }

    @Override
    public void setRequestMethod() {
        try {
            // 1 selects GET and 2 selects POST. Any other value is logged and leaves the
            // connection's default method in place, and the timeouts below are applied either way.
            switch (method) {
            case 1:
                connection.setRequestMethod("GET");
                break;
            case 2:
                connection.setRequestMethod("POST");
                break;
            default:
                throw new ProtocolException("Invalid method");
            }
        } catch (ProtocolException e) {
            YJAdLogger.warning("Failed to init");
            YJAdLogger.warning(e.toString());
        }

        // 20000 ms allows 20 seconds each for connecting and for waiting on data.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
    }

    @Override
    public void setRequestHeaders() {
        // A null map sends no extra headers; a header the connection refuses is logged and the
        // loop moves on to the next one.
        if (requestHeaders != null) {
            Set<Entry<String, String>> s1 = requestHeaders.entrySet();
            for (Entry<String, String> entry : s1) {
                try {
                    setHeader(entry.getKey(), entry.getValue());
                } catch (IllegalArgumentException e) {
                    YJAdLogger.error("Failed to set request header parameter");
                    YJAdLogger.error(entry.getKey() + " : " + entry.getValue());
                }
            }
        }
    }

    @Override
    public void connect() {
        try {
            // A failed connect is only logged; the later response steps still run and log their
            // own failures.
            connection.connect();
        } catch (IOException e) {
            YJAdLogger.warning("Failed to connect");
            YJAdLogger.warning(e.toString());
        }
    }

    @Override
    public int getResponseCode() {
        // With no connection or on failure this returns -1 without updating the field, so
        // toResponse keeps the value already stored.
        if (connection == null) {
            return -1;
        }

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            YJAdLogger.warning("Failed to get status code");
            YJAdLogger.warning(e.toString());
            return -1;
        }

        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        if (connection == null) {
            return null;
        }

        try {
            // Same pattern as the code: null on failure, and the value is stored only on success.
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            YJAdLogger.warning("Failed to get message");
            YJAdLogger.warning(e.toString());
            return null;
        }

        return responseMessage;
    }

    @Override
    public void readResponseHeaders() {
        // Each call starts a fresh map, replacing any headers read before.
        responseHeaders = new HashMap<String, String>();

        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                // getHeaderField returns the last value of a repeated header, so each name keeps a
                // single value.
                String val = connection.getHeaderField(key);
                responseHeaders.put(key, val);
            }
        }
    }

    @Override
    public String readResponseBody() {
        BufferedReader reader = null;

        try {
            StringBuilder response = new StringBuilder();
            // HttpURLConnection throws from getInputStream for error statuses such as 404, so for
            // those the body field stays null.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            // readLine drops line terminators, so a body "a\nb" is stored as "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            responseBody = response.toString();
        } catch (IOException e) {
            YJAdLogger.warning("Invalid Response Body");
            YJAdLogger.warning(e.toString());
        } finally {
            // Closing the reader also closes the connection's input stream; a failure to close is
            // only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    YJAdLogger.warning("Failed to close reader");
                    YJAdLogger.warning(e.toString());
                }
            }
        }

        return responseBody;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public HttpResponse2 toResponse() {
        // Copies the stored fields as they are, so any step that failed or was not called leaves
        // its default: -1 for the code and null for the rest.
        HttpResponse2 res = new HttpResponse2();
        res.setResponseCode(responseCode);
        res.setResponseMessage(responseMessage);
        res.setHeaders(responseHeaders);
        res.setBody(responseBody);

        return res;
    }


//------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------
// private
//------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------

    /**
     * クエリがHTTPSか判別
     * @param urlStr URL
     * @return true: HTTPS, false: HTTP
     */
    private boolean isHttps(String urlStr) {
        // An unparseable URL has no protocol and counts as not HTTPS.
        String protocol = getProtocol(urlStr);
        if (protocol == null) {
            return false;
        }

        return "https".equals(protocol);
    }

    /**
     * URLからプロトコルを取得
     *
     * @param urlStr URL
     * @return プロトコル
     */
    private String getProtocol(String urlStr) {
        String protocol = null;

        URL url = null;
        try {
            // Parses the URL again; on failure it logs the error and returns null instead of
            // throwing.
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            YJAdLogger.error("Bad URL: " + urlStr);
        }

        if (url != null) {
            protocol = url.getProtocol();
        }

        return protocol;
    }

    /**
     * HTTPリクエストヘッダーのセット
     * Authorizationヘッダーは先頭の一部を除いてマスクしてログ出力する
     *
     * @param name     ヘッダー名
     * @param value    ヘッダー値
     * @throws IllegalArgumentException セットに失敗した場合
     */
    private void setHeader(String name, String value) throws IllegalArgumentException {
        // The real value is sent; only the logged copy below is masked.
        connection.setRequestProperty(name, value);

        if (name.equals("Authorization")) {
            // 7 + 8 = 15 characters may stay visible. For example, "Bearer abcdefghXYZ" (18
            // characters) is logged as "Bearer abcdefgh***", while a value of 15 characters or
            // fewer is masked completely.
            int visibleLength = AUTH_PREFIX_LENGTH + 8;
            // 短い値はすべてマスクする
            value = value.length() > visibleLength
                    ? StringMasker.maskFrom(value, visibleLength)
                    : StringMasker.maskFrom(value, 0);
        }
        YJAdLogger.debug(name + " : " + value);
    }
}
