package com.nordeto.gdragonmusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it
 */
public class FileDeleteTask
	extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		// deleted is true only if every file was deleted
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;

		for( String path : paths )
			deleted &= new File(path).delete();

		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
