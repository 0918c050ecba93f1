/*
 * Runs one request by calling each HttpConnection step in a fixed order and returns what
 * toResponse collects.
 */
package jp.co.weltalin.android.ads.sharedlib.util.httprequest;

import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * HttpRequestを実際に実行し、結果を返す
 *
 */
public class HttpRequestExecutor {

    private HttpConnection connection = null;

    public HttpRequestExecutor(HttpConnection connection) {
        this.connection = connection;
    }

    public HttpResponse2 execute() {
        connection.begin();

        String url = connection.prepareUrl();
        // Only an unusable URL stops the run early with null; later failures are logged by the
        // connection and still yield a response object.
        if (url == null) {
            return null;
        }

        YJAdLogger.debug("[ START HTTP REQUEST ]");
        YJAdLogger.debug("Request URL : " + url);
        YJAdLogger.debug("[ HTTP HEADER ]");
        connection.setRequestHeaders();
        connection.setRequestMethod();
        connection.connect();

        YJAdLogger.debug("[ HTTP RESPONSE ]");
        // These calls do more than log: the client stores the code and message only when asked, so
        // toResponse carries them only because they run here.
        YJAdLogger.debug("HTTP Response Code : " + connection.getResponseCode());
        YJAdLogger.debug("HTTP Response Message : " + connection.getResponseMessage());

        connection.readResponseHeaders();
        connection.readResponseBody();

        connection.disconnect();

        return connection.toResponse();
    }
}
