/*
 * Holds login state for a session: credentials, session type and active/connected flags, driven by
 * onConnect, onConnected, onDisconnected and the failure or close callbacks. reset restores an
 * anonymous, inactive state with empty credentials, and both failure and close call it.
 */
package com.privenex.tafad.server;

public class UserSession {
    public static String TAG = UserSession.class.getSimpleName();

    private String mUsername;
    private String mPassword;
    private boolean mIsActive;
    private boolean mIsConnected;
    /**
     * Public, and inside this class it is only ever cleared, never set true.
     */
    public boolean mIsConnecting;
    private SessionType mType;

    public UserSession(){
        reset();
    }

    public void reset(){
        mType = SessionType.ANONYMOUS;
        mUsername = "";
        mPassword = "";
        mIsActive = false;
        mIsConnected = false;
        mIsConnecting = false;
    }

    public void onConnect(){
        // Only the type changes; username and password from an earlier credentialed connect are
        // kept until reset.
        mType = SessionType.ANONYMOUS;
        mIsActive = true;
    }

    public void onConnect(String username, String password) {
        mType = SessionType.USERNAME_PASSWORD;
        mUsername = username;
        mPassword = password;
        mIsActive = true;
    }

    public void onConnected(){
        mIsActive  = true;
        mIsConnected = true;
        mIsConnecting = false;
    }

    public void onDisconnected() {
        // Disconnection keeps the session active along with its credentials, unlike
        // onConnectedFailed and onClosed, which wipe everything.
        mIsConnected = false;
        mIsConnecting = false;
    }



    public void onConnectedFailed() {
        reset();
    }

    public void onClosed() {
        reset();
    }

    public boolean isActive(){
        return mIsActive;
    }

    public boolean isConnected(){
        return mIsConnected;
    }


    public String getUsername() {
        return mUsername;
    }

    public String getmPassword() {
        return mPassword;
    }

    public boolean isAnonymousType() {
        return (mType == SessionType.ANONYMOUS);
    }

    public boolean isUsernamePasswordType() {
        return (mType == SessionType.USERNAME_PASSWORD);
    }

    public enum SessionType {
        ANONYMOUS,
        USERNAME_PASSWORD;
    }

}
