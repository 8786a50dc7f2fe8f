/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, after closing
 * dialog 3 and clearing the pending load task and item. Artist, album, year and shoutcast are
 * blanked, since no lookup result is used here.
 */
package com.galrimex.dj.soda;

final class Audio270961$18 implements Runnable {
	final /*synthetic*/ Audio270961 owner;
	final /*synthetic*/ AudioItem item;

	Audio270961$18(Audio270961 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		this.owner.clearInfoLoadTask();
		this.owner.clearGettingInfoItem();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
