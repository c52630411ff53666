// Stand-in for Facebook Login's LoginManager: nothing signs in through Facebook here, so there is no session to end.
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
