package com.cydevia.lagudbagindas;

/** (To be filled: issue 6.) */
class LocalInfoTask extends InfoTask<String> {
    LocalInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return null;
    }
}
