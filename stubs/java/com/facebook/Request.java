// Stand-in for the Facebook SDK 3.x (com.facebook.Request): no Graph API is called; without an
// open session every request completes with an error, as the SDK's does.
package com.facebook;

import com.facebook.model.GraphObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final Callback callback;

    private Request(Session session, Callback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, callback);
    }

    public Response executeAndWait() {
        Response response = new Response(new FacebookRequestError(
                session == null || !session.isOpened() ? "Session is not open" : "No Graph API here"));
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }
}
