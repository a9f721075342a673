package com.pelnotra.audioplayer.chromecastaudio.free;

// Receives text selected in a WebView
interface WebViewTextSelection {
    /**
     * Receives the text that is currently selected.
     */
    void SetWebViewTextSelection(String text);
}
