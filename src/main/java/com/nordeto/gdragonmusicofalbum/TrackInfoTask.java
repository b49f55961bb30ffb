package com.nordeto.gdragonmusicofalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Looks up a track off the main thread: opens its location for its type, then reads
 * its tags. The listener hears of it on the main thread: onError first when the track can't be
 * opened (-1) or answers with a web page (-3), then onTrackInfo, with null in those cases.
 */
final class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo> {

	interface ResultListener {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String message, int code);
	}

	private final AudioItem item;
	private final ResultListener listener;
	private String errorMessage;
	private int errorCode;

	TrackInfoTask(AudioItem item, ResultListener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(Void... params) {
		TrackInfo info = new TrackInfo();
		URL url;
		String type;
		try {
			try {
				url = new URL(item.path);
			} catch (MalformedURLException e) {
				// A plain path is a file.
				url = new File(item.path).toURI().toURL();
			}
			URLConnection connection = url.openConnection();
			connection.connect();
			type = connection.getContentType();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			} else {
				connection.getInputStream().close();
			}
		} catch (IOException e) {
			errorMessage = item.path + ": " + e;
			errorCode = -1;
			return null;
		}
		if ((type != null) && type.startsWith("text/html")) {
			errorMessage = item.path + ": " + type;
			errorCode = -3;
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if ("file".equals(url.getProtocol())) {
				retriever.setDataSource(new File(url.toURI()).getPath());
			} else {
				retriever.setDataSource(url.toString(), new HashMap<String, String>());
			}
			TrackMeta meta = new TrackMeta();
			meta.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			meta.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			meta.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			meta.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if ((meta.title != null) || (meta.artist != null) || (meta.album != null) || (meta.year != null)) {
				info.meta = meta;
			}
		} catch (RuntimeException | URISyntaxException e) {
			// No tags could be read: the info goes without them.
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (errorMessage != null) {
			listener.onError(errorMessage, errorCode);
		}
		listener.onTrackInfo(trackInfo);
	}
}
