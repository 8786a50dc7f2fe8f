/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrimex.dj.soda;

import android.widget.Toast;

final class Audio270967$19 implements Runnable {
	final Audio270967 owner;

	Audio270967$19(final Audio270967 audio270967) {
		owner = audio270967;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
