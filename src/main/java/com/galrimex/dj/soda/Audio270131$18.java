package com.galrimex.dj.soda;

/**
 * This fallback shows only the item's title and description.
 */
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
        Audio270131.resetTrackViews(this.audio);
        // Here the panel is refreshed before the fields are set and before showingTrackInfo
        // becomes true.
        Audio270131.updateTrackInfoPanel(this.audio);

        this.audio.trackInfoTitle       = this.item.title;
        this.audio.trackInfoArtist      = "";
        this.audio.trackInfoAlbum       = "";
        this.audio.trackInfoYear        = "";
        this.audio.trackInfoShoutcast   = "";
        this.audio.trackInfoDescription = this.item.description;

        Audio270131.updateTrackViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
