/*
 * InfoListener that finishes a track-info lookup for one AudioItem on Audio270131. It clears the
 * pending task and copies the item's title and description, plus any artist, album and year found,
 * into the activity's track-info fields. It then opens dialog 2 to show them. A null TrackInfo
 * gives empty strings for the looked-up fields.
 */
package com.galrimex.dj.soda;

final class Audio270131$17 implements InfoListener {
    final Audio270131 audio;
    private final AudioItem item;

    Audio270131$17(final Audio270131 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after the fields are set.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;

        this.audio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.audio.trackInfoArtist      = trackInfo.artist;
            this.audio.trackInfoAlbum       = trackInfo.album;
            this.audio.trackInfoYear        = trackInfo.year;
            // Shoutcast data never comes from this lookup, so the field is always emptied.
            this.audio.trackInfoShoutcast   = "";
            this.audio.trackInfoDescription = this.item.description;
        } else {
            this.audio.trackInfoArtist      = "";
            this.audio.trackInfoAlbum       = "";
            this.audio.trackInfoYear        = "";
            this.audio.trackInfoShoutcast   = "";
            this.audio.trackInfoDescription = this.item.description;
        }

        // Scroll is reset so the dialog opens at the top. trackInfoItem is cleared because the
        // request is finished.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
