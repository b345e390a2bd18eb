package com.mellera.lifesizecloud.reactNative;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import timber.log.Timber;

/**
 * React Native module that opens the system document picker so a file can be presented. The
 * result arrives in MainActivity.onActivityResult, which sends "documentPicked" to JS.
 */
public class LSDocumentPicker extends ReactContextBaseJavaModule {

    private static final String NAME = "LSDocumentPicker";
    /**
     * MainActivity.onActivityResult handles this request code as a document-picker result.
     */
    private static final int PICK_DOCUMENT_REQUEST_CODE = 41;

    public LSDocumentPicker(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Any openable document can be picked unless options give a mime "type". Without a current
     * activity nothing is opened.
     */
    @ReactMethod
    public void pick(@Nullable ReadableMap options) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            Timber.w("LSDocumentPicker: no current activity");
            return;
        }
        String type = "*/*";
        if (options != null && options.hasKey("type") && !options.isNull("type")) {
            type = options.getString("type");
        }
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        activity.startActivityForResult(intent, PICK_DOCUMENT_REQUEST_CODE);
    }

    /**
     * Gives "uri", "type", and, when the provider reports them, "name" and "size" (in bytes, null
     * when unknown). A null uri throws, which MainActivity handles as a failed pick.
     */
    public static WritableMap toMapWithMetadata(Uri uri, ReactApplicationContext context) {
        final ContentResolver contentResolver = context.getContentResolver();
        final WritableMap map = Arguments.createMap();
        map.putString("uri", uri.toString());
        map.putString("type", contentResolver.getType(uri));

        final String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
            // query returns null when the provider cannot be reached.
            if (cursor != null && cursor.moveToFirst()) {
                map.putString("name", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                final int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                if (cursor.isNull(sizeIndex)) {
                    map.putNull("size");
                } else {
                    map.putDouble("size", cursor.getLong(sizeIndex));
                }
            }
        }
        return map;
    }
}
