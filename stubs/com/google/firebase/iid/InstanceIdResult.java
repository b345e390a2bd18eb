// Stand-in for Firebase Instance ID: the result of getInstanceId(), holding the push token.
package com.google.firebase.iid;

import androidx.annotation.NonNull;

public interface InstanceIdResult {
    @NonNull
    String getToken();
}
