/*
 * Holds one permission name as a compile-time String constant.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

public final class Manifest {

	public static final class permission {
		public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
	}
}
