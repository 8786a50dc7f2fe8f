/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.galrimex.dj.soda;

import android.widget.Toast;

final class Audio270131$19 implements Runnable {
    final Audio270131 audio;

    Audio270131$19(final Audio270131 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
