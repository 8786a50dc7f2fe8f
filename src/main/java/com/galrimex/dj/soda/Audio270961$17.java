/*
 * Receives the outcome of a track-info lookup for one AudioItem, copies it into the owner's
 * track-info fields and swaps dialog 3 for dialog 2. Title and description always come from the
 * item, and shoutcast is cleared.
 */
package com.galrimex.dj.soda;

final class Audio270961$17 implements InfoListener {
	final /*synthetic*/ Audio270961 owner;
	final /*synthetic*/ AudioItem item;

	Audio270961$17(Audio270961 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onInfo(TrackInfo result) {
		this.owner.removeDialog(3);
		
		this.owner.clearInfoLoadTask();
		this.owner.trackInfoTitle = this.item.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			// A null result still opens the dialog, with blank artist, album and year.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		
		// This is set before clearGettingInfoItem() and showDialog(2) run.
		this.owner.showingTrackInfo = true;
		this.owner.clearGettingInfoItem();
		this.owner.showDialog(2);
	}
	
}
