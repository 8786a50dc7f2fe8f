package com.galrimex.dj.soda;

final class Audio270975$16 implements HtmlTrackInfoTask.TrackCallback {
    final Audio270975 outer;
    final AudioItem item;

    Audio270975$16(Audio270975 audio270975, AudioItem item) {
        this.outer = audio270975;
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
