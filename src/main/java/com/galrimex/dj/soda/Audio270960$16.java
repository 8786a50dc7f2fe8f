/*
 * Relays HtmlTrackInfoTask results for one AudioItem to audio: a result goes to showTrackInfo
 * together with the item, and certain error codes store the failing URL in lastBadHtml.
 */
package com.galrimex.dj.soda;

final class Audio270960$16 implements HtmlTrackInfoTask.TrackCallback {
	final Audio270960 audio;
	final AudioItem item;

	Audio270960$16(Audio270960 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 keep the URL; other errors are dropped.
		switch (errorCode) {
			case -1:
			case -3:
				audio.lastBadHtml = url;
				break;

			default:
				break;
		}
	}
}
