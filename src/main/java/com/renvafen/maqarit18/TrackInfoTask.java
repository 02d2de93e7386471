package com.renvafen.maqarit18;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup on a worker thread. AsyncTask runs onPostExecute on the main thread and
 * skips it once cancelled, so a screen that cancelled its pending task is never called back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        /** metadata is null when the lookup failed. */
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfo(metadata);
    }

    /**
     * The file's title and bitrate tags, or the shared empty instance when it has neither. The
     * retriever reports the bitrate in bits per second.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        if (title != null) {
            metadata.songTitle = title;
        }
        if (bitrate != null) {
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return metadata;
    }
}
