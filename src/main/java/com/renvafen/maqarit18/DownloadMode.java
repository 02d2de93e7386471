package com.renvafen.maqarit18;

/**
 * How tracks are fetched; this app only streams.
 */
public enum DownloadMode {
    STREAM
}
