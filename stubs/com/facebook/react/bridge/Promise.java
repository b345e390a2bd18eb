// Stand-in for React Native: the promise a native method settles for JavaScript.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, String message);
}
