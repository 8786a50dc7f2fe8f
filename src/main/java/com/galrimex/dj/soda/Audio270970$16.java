package com.galrimex.dj.soda;

final class Audio270970$16 implements HtmlTrackInfoTask.TrackCallback {
    final Audio270970 outer;
    final AudioItem item;

    Audio270970$16(Audio270970 audio270970, AudioItem item) {
        this.outer = audio270970;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackInfo2 result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Statuses -1 and -3 keep the stream's URL in lastBadHtml; -2 and any other status drop
        // it and leave nothing behind.
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
