/*
 * doInBackground runs File.delete on a worker thread, and onPostExecute passes its result to the
 * callback on the main thread. Only paths[0] is used. false means the file wasn't deleted, which
 * includes the case where it didn't exist.
 */
package com.mivorio.dev842139.app999799;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class FileDeleteTask
extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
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
		callback.onDeleteResult(success);
	}
}
