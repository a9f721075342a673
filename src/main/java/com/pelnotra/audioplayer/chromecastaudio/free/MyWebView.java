package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * WebView that hands the text selected in the page to a {@link WebViewTextSelection}.
 */
public class MyWebView extends WebView {
    private WebViewTextSelection mReceiver;

    public MyWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setTextSelectionReceiver(WebViewTextSelection receiver) {
        mReceiver = receiver;
    }

    /**
     * Reads the page selection; the text comes back later, on the UI thread, through the receiver.
     */
    public void getSelectedText() {
        evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The value is a JSON literal: a quoted, escaped string, or null
                String text = null;
                try {
                    // JSONTokener strips the quotes and escapes, so "a\nb" becomes a, newline, b.
                    // A JSON null arrives as a non-String object and leaves text null.
                    Object result = value == null ? null : new JSONTokener(value).nextValue();
                    if (result instanceof String)
                        text = (String) result;
                } catch (JSONException ex) {
                    Log.e("MyWebView", "Bad selection value: " + value);
                }
                // Runs even after a parse error, so the receiver gets null for no selection or a
                // bad value. With no receiver set, the result is dropped.
                if (mReceiver != null)
                    mReceiver.SetWebViewTextSelection(text);
            }
        });
    }
}
