package com.cydevia.lagudbagindas;

/** Looks up a live stream's station status; null when the station gives none. */
class RemoteInfoTask extends InfoTask<String> implements PageGetter.Listener {
    private StreamInfo info;

    RemoteInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        new PageGetter(this).get(params[0]);
        return info;
    }

    @Override
    public void onResult(PageGetterResult result) {
        // parse gives null for a page that is not a status page, so the listener sees that as no
        // status too.
        info = StreamInfo.parse(result.html);
    }

    @Override
    public void onError(String url, int code) {
        // The listener hears of every failure alike, through a null result.
    }
}
