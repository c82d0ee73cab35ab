package com.cydevia.lagudbagindas;

/**
 * Handles the page fetch for one item; the result is passed back to the enclosing activity.
 */
final class Audio495483$16 implements PageGetter.Listener {
	final Audio495483 outer;
	final AudioItem item;
	Audio495483$16(Audio495483 parentInstance, AudioItem inner_item) {
		outer = parentInstance; item = inner_item;
	}
	@Override
	public final void onResult(PageGetterResult getter) {
		Audio495483.access$3300(outer, item, getter);
	}
	@Override
	public final void onError(String html, int code) {
		// The page body is kept only for error codes -3 and -1; all other errors are dropped
		// silently.
		if (code == -3 || code == -1) outer.lastBadHtml = html;
	}
}
