package com.renvafen.maqarit18;

/**
 * What a track-info lookup found: a Shoutcast server's listener figures or a file's tags. The
 * screen tells "nothing found" by identity with empty(), so there is one shared empty instance.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Shoutcast STREAMSTATUS: 0 means the source is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null: the screen checks only the length.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
