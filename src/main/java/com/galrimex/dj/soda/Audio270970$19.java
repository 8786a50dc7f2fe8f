/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrimex.dj.soda;

import android.widget.Toast;

final class Audio270970$19 implements Runnable {
    final Audio270970 outer;

    Audio270970$19(Audio270970 audio270970) {
        this.outer = audio270970;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
