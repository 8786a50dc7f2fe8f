/*
 * Receives the outcome of a track-info lookup for one AudioItem, fills the owner's track-info
 * fields directly and through Audio270965's static helpers, and swaps dialog 3 for dialog 2. Title
 * and description come from the item, and shoutcast is cleared.
 */
package com.galrimex.dj.soda;

final class Audio270965$17 implements InfoListener {
	final /*synthetic*/ Audio270965 owner;
	final /*synthetic*/ AudioItem item;

	Audio270965$17(Audio270965 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onInfo(TrackInfo result) {
		this.owner.removeDialog(3);
		
		Audio270965.clearInfoLoadTask(this.owner);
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
		Audio270965.resetTrackInfoScroll(this.owner);
		
		// This is set before showDialog(2) runs.
		this.owner.showingTrackInfo = true;
		Audio270965.clearGettingInfoItem(this.owner);
		this.owner.showDialog(2);
	}
	
}
