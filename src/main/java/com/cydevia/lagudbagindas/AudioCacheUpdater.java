package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;

/** (To be written.) */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
