package com.cydevia.lagudbagindas;

/** A live station's status, as its SHOUTcast v1 status page (/7.html) gives it. */
class StreamInfo {
    /**
     * Shared by every caller, so its fields must not be changed.
     */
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

    /**
     * Reads a status page, whose body is one line
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the song title may hold commas of its own. Null when the page is not a status page.
     */
    static StreamInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // Both tags must be there, in order.
        if (start < 0 || end < start) {
            return null;
        }
        // A limit of 7 leaves any further commas in the title, e.g. "5,1,9,100,7,128,Hi, there"
        // gives the title "Hi, there".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.name = fields[6].trim();
        return info;
    }

    String getName() {
        return name;
    }
}
