package com.cydevia.lagudbagindas;

/**
 * Fallback when no track info is available; it shows the same dialog with only the title and
 * description.
 */
final class Audio495483$18 implements Runnable {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$18(Audio495483 outer, AudioItem item) {
		this.outer = outer; this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		// Unlike the TrackInfoCallback path, the pending item is cleared here before the fields are
		// filled and before showingTrackInfo is set.
		outer.pendingInfoItem = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
