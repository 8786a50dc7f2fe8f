/*
 * Handles a track-info reply for one item. It closes dialog 3, clears the pending task and item,
 * and fills the owner's fields from the reply, or leaves artist, album and year empty when the
 * reply is null. It then resets the scroll and shows dialog 2.
 */
package com.galrimex.dj.soda;

final class Audio270967$17 implements InfoListener {
	final Audio270967 owner;
	final AudioItem item;

	Audio270967$17(final Audio270967 audio270967, final AudioItem audioItem) {
		owner = audio270967;
		item = audioItem;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
