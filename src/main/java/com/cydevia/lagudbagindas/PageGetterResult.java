package com.cydevia.lagudbagindas;

/** A station's status page as fetched. */
class PageGetterResult {
    /**
     * From PageGetter, always text that StreamInfo.parse accepted.
     */
    final String html;

    PageGetterResult(String html) {
        this.html = html;
    }
}
