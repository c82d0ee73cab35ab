package com.cydevia.lagudbagindas;

/**
 * Handles the page fetch for one item; the result is passed back to the enclosing activity.
 */
final class Audio495483$16 implements PageGetter.Listener {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$16(Audio495483 outer, AudioItem item) {
		this.outer = outer; this.item = item;
	}
	@Override
	public final void onResult(PageGetterResult result) {
		outer.showTrackInfoDialog(item, StreamInfo.parse(result.html));
	}
	@Override
	public final void onError(String url, int code) {
		// The address is recorded as bad only for error codes -3 and -1; all other errors are
		// dropped silently.
		if (code == -3 || code == -1) outer.lastBadUrl = url;
	}
}
