/*
 * Takes one path in execute and deletes that file on the background thread. The callback gets
 * File.delete's result on the main thread, where false covers a missing file as well as a failed
 * delete; only the first path is used.
 */
package com.galrimex.dj.soda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file of the given path off the main thread and reports on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
