// Stand-in for the Facebook SDK 3.x (com.facebook.Response), which no registry serves as a plain jar.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
