package com.cydevia.lagudbagindas;

/** (To be filled: issue 6.) */
class RemoteInfoTask extends InfoTask<String> {
    RemoteInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return null;
    }
}
