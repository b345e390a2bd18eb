// Stand-in for React Native: makes and drops the native views behind a JavaScript component.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext context);

    /** Called by the host (the JavaScript side) to make a view. */
    public T createView(ThemedReactContext context) {
        return createViewInstance(context);
    }

    public void onDropViewInstance(T view) {
    }
}
