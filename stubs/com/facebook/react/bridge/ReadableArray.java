// Stand-in for React Native: an array passed between JavaScript and native code.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
