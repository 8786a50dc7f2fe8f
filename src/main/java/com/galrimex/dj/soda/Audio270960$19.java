/*
 * Removes dialog 3 and shows the unable_to_get_track_info string on audio as a long Toast.
 */
package com.galrimex.dj.soda;

import android.widget.Toast;

final class Audio270960$19 implements Runnable {
	final Audio270960 audio;

	Audio270960$19(Audio270960 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
