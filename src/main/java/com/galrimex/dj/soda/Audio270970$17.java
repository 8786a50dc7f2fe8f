/*
 * Receives the outcome of a track-info lookup for one item. It closes dialog 3, copies the lookup
 * result and the item's title and description into the outer activity's track-info fields, and
 * then opens dialog 2.
 */
package com.galrimex.dj.soda;

final class Audio270970$17 implements InfoListener {
    final Audio270970 outer;
    final AudioItem item;

    Audio270970$17(Audio270970 audio270970, AudioItem item) {
        this.outer = audio270970;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of keeping values from an earlier item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.gettingTrackItem = null;
        this.outer.showDialog(2);
    }
}
