package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;

/** (To be written.) */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
