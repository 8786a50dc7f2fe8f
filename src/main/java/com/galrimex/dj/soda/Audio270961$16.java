package com.galrimex.dj.soda;

/**
 * Relays track lookup results to the owning activity. Only error codes -3 and -1 are acted on.
 */
final class Audio270961$16 implements HtmlTrackInfoTask.TrackCallback {
	final /*synthetic*/ Audio270961 owner;
	final /*synthetic*/ AudioItem item;

	Audio270961$16(Audio270961 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackResult(TrackInfo2 result) {
		this.owner.handleTrackResult(this.item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only -3 and -1 store the URL. Other codes leave the previous lastBadHtml unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			// Keep the URL that gave these errors.
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
		
	}
	
}
