package com.cydevia.lagudbagindas;

/** A live station's status. (To be filled: issue 6.) */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String name = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
