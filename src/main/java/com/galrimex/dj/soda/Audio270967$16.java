/*
 * Forwards a track-info lookup result to the owner's showTrackInfo for the captured item; on error
 * codes -3 or -1 it records the failing URL in owner.lastBadHtml and ignores other codes.
 */
package com.galrimex.dj.soda;

final class Audio270967$16 implements HtmlTrackInfoTask.TrackCallback {
	final Audio270967 owner;
	final AudioItem item;

	Audio270967$16(final Audio270967 audio270967, final AudioItem audioItem) {
		owner = audio270967;
		item = audioItem;
	}

	@Override
	public final void onTrackResult(final TrackInfo2 trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
