/*
 * Pairs the WebRTC module with the view manager for WebRTCSurfaceView, and both get the same
 * ReactApplicationContext. The view manager uses that context to look up the WebRTCBridge module
 * by class when it resolves a view's streamURL to a stream.
 */
package com.mellera.lifesizecloud.reactNative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the WebRTC module and the view that shows a call's video.
 */
public class WebRTCPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new WebRTCBridge(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        // Registered under the name "WebRTCSurfaceView", the component name that JS uses to place
        // a video view.
        viewManagers.add(new WebRTCSurfaceViewManager(reactContext));
        return viewManagers;
    }
}
