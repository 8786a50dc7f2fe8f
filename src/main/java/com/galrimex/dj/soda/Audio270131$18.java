/*
 * Runnable that ends a track-info lookup for one AudioItem without fetched data. It removes dialog
 * 3, clears the task and the pending item, fills the fields from the item's title and description
 * with the rest empty, and shows dialog 2.
 */
package com.galrimex.dj.soda;

final class Audio270131$18 implements Runnable {
    final Audio270131 audio;
    private final AudioItem item;

    Audio270131$18(final Audio270131 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;

        this.audio.trackInfoTitle       = this.item.title;
        this.audio.trackInfoArtist      = "";
        this.audio.trackInfoAlbum       = "";
        this.audio.trackInfoYear        = "";
        this.audio.trackInfoShoutcast   = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
