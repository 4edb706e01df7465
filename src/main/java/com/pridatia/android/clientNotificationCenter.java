/*
 * Keeps a pending message count in app-private preferences and, when a page asks, runs a
 * JavaScript callback in the Cordova web view. The page calls register to store the callback
 * script, which then runs checkMessage. checkMessage clears a positive count and posts the stored
 * script to the view, so register must come first for the page's own script to run.
 */
package com.pridatia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaWebView;

public class clientNotificationCenter {
    private static final String TAG = "NotificationClient";

    private Context context = null;
    private CordovaWebView view = null;
    private String callback = "";

    public clientNotificationCenter(Context context, CordovaWebView view) {
        this.context = context;
        this.view = view;
    }

    @JavascriptInterface
    public void register(String user, String mobile, String callback) {
        Log.d(TAG, "register(user: " + user + ", mobile: " + mobile + ", callback:" + callback + " )");
        // Stored before the check so that a message already pending is delivered to this callback
        // at once.
        this.callback = callback;
        checkMessage();
    }

    @JavascriptInterface
    public void checkMessage() {
        // The count lives in the preferences file named after TAG, private to this app.
        SharedPreferences sp = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int message = sp.getInt("Message", 0);
        Log.d(TAG, "checkMessage(): " + message);
        // A missing key reads as 0, meaning nothing to report. A positive count is reset before
        // delivery, so one callback run covers any number of pending messages.
        if (message > 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("Message", 0);
            editor.commit();
            // The script is posted through a Handler on the calling thread's looper instead of
            // being sent inline.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    view.sendJavascript(callback);
                }
            });
        }
    }
}
