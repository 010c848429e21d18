package com.draderen.luisfonsiofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then tells its callback on the main
 * thread whether it succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false as well when the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the main thread, after doInBackground.
		callback.onDeleted(success);
	}
}
