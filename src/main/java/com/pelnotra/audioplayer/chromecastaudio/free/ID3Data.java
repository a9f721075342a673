/*
 * Plain holder for one track's tag fields and cover; -1 marks unknown genre, year and track.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.graphics.Bitmap;

public class ID3Data{
	String title = null;
	String url;
	String album = null;
	String composer = null;
	String artist = null;

	String lyrics = null;
	int genre = -1;
	int year = -1;
	int track = -1;

	Bitmap cover;
}
