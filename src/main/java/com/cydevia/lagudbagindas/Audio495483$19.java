/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cydevia.lagudbagindas;

import android.widget.Toast;

final class Audio495483$19 implements Runnable {
	final Audio495483 outer;
	Audio495483$19(Audio495483 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
