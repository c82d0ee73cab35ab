package com.cydevia.lagudbagindas;

final class Audio495483$17 implements TrackInfoCallback {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$17(Audio495483 parentInstance, AudioItem inner_item) {
		outer = parentInstance; item = inner_item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown with the info fields filled in.
		outer.removeDialog(3);
		Audio495483.access$5300(outer);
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
		Audio495483.access$5100(outer);
		// The flag is set before access$5500 runs and before the dialog is shown.
		outer.showingTrackInfo = true;
		Audio495483.access$5500(outer);
		outer.showDialog(2);
	}
}
