/*
 * Handles track info for one AudioItem: it removes dialog 3, clears the task, fills audio's
 * track-info fields from the item and the info, resets scrolling and shows dialog 2.
 */
package com.galrimex.dj.soda;

final class Audio270960$17 implements InfoListener {
	final Audio270960 audio;
	final AudioItem item;

	Audio270960$17(Audio270960 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null info still opens dialog 2, with artist, album and year empty.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
