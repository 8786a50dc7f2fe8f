/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, after closing
 * dialog 3 and clearing the pending load task and item through static helpers. Artist, album, year
 * and shoutcast are blanked, since no lookup result is used.
 */
package com.galrimex.dj.soda;

final class Audio270965$18 implements Runnable {
	final /*synthetic*/ Audio270965 owner;
	final /*synthetic*/ AudioItem item;

	Audio270965$18(Audio270965 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		Audio270965.clearInfoLoadTask(this.owner);
		Audio270965.clearGettingInfoItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio270965.resetTrackInfoScroll(this.owner);
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
