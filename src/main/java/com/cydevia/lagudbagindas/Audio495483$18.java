package com.cydevia.lagudbagindas;

/**
 * Fallback when no track info is available; it shows the same dialog with only the title and
 * description.
 */
final class Audio495483$18 implements Runnable {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$18(Audio495483 parentInstance, AudioItem inner_item) {
		outer = parentInstance; item = inner_item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio495483.access$5300(outer);
		// Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled
		// and before showingTrackInfo is set.
		Audio495483.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio495483.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
