/*
 * Callback for an HtmlTrackInfoTask lookup on one AudioItem. A result is passed with that item to
 * Audio270131.showTrackInfo. Error codes -3 and -1 record the failing url in lastBadHtml.
 */
package com.galrimex.dj.soda;

final class Audio270131$16 implements HtmlTrackInfoTask.TrackCallback {
    final Audio270131 audio;
    private final AudioItem item;

    Audio270131$16(final Audio270131 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackInfo2 trackInfo2) {
        this.audio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        switch (error) {
            case -3: {
                // Fall through
            }

            case -1: {
                this.audio.lastBadHtml = url;
                break;
            }
        }
    }
}
