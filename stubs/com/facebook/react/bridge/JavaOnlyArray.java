// Stand-in for React Native: a WritableArray backed by an ArrayList, with no native code.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps pushed values in insertion order in an ArrayList; getType reuses JavaOnlyMap.typeOf, so it
 * throws for a stored value outside its kinds.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mBackingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return JavaOnlyMap.typeOf(mBackingList.get(index));
    }

    @Override
    public void pushBoolean(boolean value) {
        mBackingList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mBackingList.add(value);
    }

    @Override
    public void pushString(@Nullable String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushArray(@Nullable ReadableArray array) {
        mBackingList.add(array);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        mBackingList.add(map);
    }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
