// Stand-in for Firebase Cloud Messaging. No token is made at startup here (FirebaseInstanceId makes
// one when asked), so the auto-init switch has nothing to turn on or off.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
    }
}
