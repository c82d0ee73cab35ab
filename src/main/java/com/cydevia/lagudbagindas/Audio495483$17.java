package com.cydevia.lagudbagindas;

final class Audio495483$17 implements TrackInfoCallback {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$17(Audio495483 outer, AudioItem item) {
		this.outer = outer; this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown with the info fields filled in.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.infoTitle = item.title;
		// A null info still opens the dialog, showing only the item's title and description with
		// blank tag fields.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared and before the dialog is shown.
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		outer.showDialog(2);
	}
}
