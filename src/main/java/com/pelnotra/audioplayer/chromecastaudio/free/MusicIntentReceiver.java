/*
 * Turns system audio broadcasts into action intents for MusicService. Unplugging headphones pauses
 * playback with a headphone reason. Media button presses map to toggle, play, pause, stop, skip or
 * rewind. Each intent is delivered through startService, and any other key code is ignored.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
			Intent  serviceIntent = new Intent(ctx, MusicService.class);
			serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSE");
			// The reason is sent as the enum's ordinal, so the receiving side has to read it back
			// using the same PauseReason order.
			serviceIntent.putExtra("Reason", MusicService.PauseReason.HeadPhone.ordinal());
			ctx.startService(serviceIntent);
			return;
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down is handled, so one press sends one action instead of one for the press
			// and another for the release.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;
			switch (keyEvent.getKeyCode()) {
			// The headset hook and the play/pause key share the toggle action, so one button both
			// starts and pauses playback.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				Intent  serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.TOGGLE_PLAYBACK");
				ctx.startService(serviceIntent);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				 serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAY");
				ctx.startService(serviceIntent);
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				 serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSE");
				// The pause key is the user's request, so a later focus gain does not resume.
				serviceIntent.putExtra("Reason", MusicService.PauseReason.UserRequest.ordinal());
				ctx.startService(serviceIntent);
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				 serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.STOP");
				ctx.startService(serviceIntent);
				break;
			// Next and previous keys map to SKIP and REWIND. Repeated presses each send their own
			// intent.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				 serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
				ctx.startService(serviceIntent);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				 serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.REWIND");
				ctx.startService(serviceIntent);
				break;
			}
		}
	}
}
