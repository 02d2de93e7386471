package com.renvafen.maqarit18;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and reports back on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Every path is tried; the result is true only if all were deleted
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return (deleted);
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
