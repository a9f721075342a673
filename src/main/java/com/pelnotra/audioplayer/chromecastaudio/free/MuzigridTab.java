/*
 * Actions each tab exposes: visibility, loading, play, shuffle and refresh.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

public interface MuzigridTab {
    public void setShown(boolean value);
    public void loadAll();
    public void play();
    public void shuffle();
    public void refresh();

}
