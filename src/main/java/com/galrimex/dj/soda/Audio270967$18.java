/*
 * Falls back to the item's own title and description. It closes dialog 3, clears the pending task
 * and item, empties the artist, album, year and trackInfoShoutcast fields, resets the scroll and
 * shows dialog 2.
 */
package com.galrimex.dj.soda;

final class Audio270967$18 implements Runnable {
	final Audio270967 owner;
	final AudioItem item;

	Audio270967$18(final Audio270967 audio270967, final AudioItem audioItem) {
		owner = audio270967;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		// Just present the info that we have.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
