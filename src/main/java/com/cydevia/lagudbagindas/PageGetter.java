package com.cydevia.lagudbagindas;

/** Fetches a web page. (To be filled: issue 6.) */
class PageGetter {
    interface Listener {
        void onResult(PageGetterResult result);

        void onError(String html, int code);
    }
}
