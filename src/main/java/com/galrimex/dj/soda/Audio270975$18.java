/*
 * Opens dialog 2 for an item with no fetched track details. It closes dialog 3, clears the pending
 * task and item, fills in only the title and description, and blanks every other track-info field.
 */
package com.galrimex.dj.soda;

final class Audio270975$18 implements Runnable {
    final Audio270975 outer;
    final AudioItem item;

    Audio270975$18(Audio270975 audio270975, AudioItem item) {
        this.outer = audio270975;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
