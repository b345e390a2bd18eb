/*
 * Exposes LSDocumentPicker to React Native under the name its getName returns, "LSDocumentPicker".
 * The module is built with the application context and looks up the current activity itself only
 * when pick is called.
 */
package com.mellera.lifesizecloud.reactNative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the document picker module. The package has no views.
 */
public class DocumentPickerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call of createNativeModules makes a new module instance.
        modules.add(new LSDocumentPicker(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
