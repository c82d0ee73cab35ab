package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;

/** (To be written.) */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
