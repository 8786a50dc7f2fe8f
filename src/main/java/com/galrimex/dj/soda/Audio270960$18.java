/*
 * Opens dialog 2 for one AudioItem without fetched details: removes dialog 3, clears the task and
 * pending item, and fills only the title and description, leaving other fields empty.
 */
package com.galrimex.dj.soda;

final class Audio270960$18 implements Runnable {
	final Audio270960 audio;
	final AudioItem item;

	Audio270960$18(Audio270960 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
