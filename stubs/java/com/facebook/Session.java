// Stand-in for the Facebook SDK 3.x (com.facebook.Session), a sign-in service: no session ever
// opens here. A session stays CREATED, holds no token and no permissions; asking for permissions
// or opening reports CLOSED_LOGIN_FAILED to the callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public List<String> getPermissions() {
            return permissions;
        }
    }

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return null;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** No sign-in service here: the request fails as a refused login. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        Exception e = new UnsupportedOperationException("no Facebook session can be opened");
        for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
            c.call(this, state, e);
        }
    }

    /** Makes a new active session and tries to open it: no sign-in service, so the login fails. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.addCallback(callback);
        session.state = SessionState.CLOSED_LOGIN_FAILED;
        Exception e = new UnsupportedOperationException("no Facebook session can be opened");
        for (StatusCallback c : new ArrayList<StatusCallback>(session.callbacks)) {
            c.call(session, session.state, e);
        }
        return session;
    }

    /** Hands on a login screen's result: no login screen is ever started here, so none is taken. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
