package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;

/** (To be written.) */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
