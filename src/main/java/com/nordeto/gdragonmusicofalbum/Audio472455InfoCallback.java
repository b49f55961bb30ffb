package com.nordeto.gdragonmusicofalbum;

final class Audio472455InfoCallback implements InfoCallback
{
	private final Audio472455 audio;
	final AudioItem item;

	Audio472455InfoCallback(Audio472455 audio, final AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
	}

	/**
	 * A null meta still shows the details dialog, with album, artist and art empty.
	 */
	@Override
	public final void onTrackMeta(TrackMeta meta)
	{
		audio.removeDialog(3);

		audio.clearAudioDetails();
		audio.audioId = item.audioId;
		if (meta != null)
		{
			audio.album = meta.album;
			audio.artist = meta.artist;
			audio.albumArtUrl = meta.albumArtUrl;
		}
		else
		{
			audio.album = "";  // album is N/A
			audio.artist = "";  // artist is N/A
			audio.albumArtUrl = "";  // album art is N/A
		}
		// Duration is always left empty here.
		audio.duration = "";  // duration is N/A
		audio.audioUrl = item.path;
		
		audio.updateAudioDetails();
		audio.detailsShown = true;
		// The list is refreshed after detailsShown is set, unlike Audio472455ShowInfoRunnable, which
		// refreshes first.
		audio.refreshList();
		audio.showDialog(2);
	}
}
