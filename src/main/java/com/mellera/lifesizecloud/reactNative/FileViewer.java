package com.mellera.lifesizecloud.reactNative;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Opens a picked file in a viewer app so that it can be presented.
 */
public class FileViewer {

    private final ReactApplicationContext mReactContext;
    private final Activity mActivity;

    public FileViewer(ReactApplicationContext context, Activity activity) {
        mReactContext = context;
        mActivity = activity;
    }

    /**
     * The viewer is only granted read access to the uri. With no app able to view the file,
     * ActivityNotFoundException reaches the caller.
     */
    public void open(String uri, int requestCode) {
        final Uri fileUri = Uri.parse(uri);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mReactContext.getContentResolver().getType(fileUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
