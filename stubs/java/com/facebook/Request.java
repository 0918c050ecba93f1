// Stand-in for the Facebook SDK 3.x (com.facebook.Request): no Graph API is called; without an
// open session every request completes with an error, as the SDK's does.
package com.facebook;

import com.facebook.model.GraphObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    private Request(Callback callback) {
        this.callback = callback;
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(callback);
    }

    public Response executeAndWait() {
        Response response = new Response(new FacebookRequestError());
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }
}
