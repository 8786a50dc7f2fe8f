/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrimex.dj.soda;

import android.widget.Toast;

final class Audio270965$19 implements Runnable {
	final /*synthetic*/ Audio270965 owner;

	Audio270965$19(Audio270965 audio) {
		this.owner = audio;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
