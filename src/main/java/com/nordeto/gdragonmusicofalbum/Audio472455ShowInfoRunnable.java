package com.nordeto.gdragonmusicofalbum;

final class Audio472455ShowInfoRunnable implements Runnable
{
	private final Audio472455 audio;
	final AudioItem item;

	Audio472455ShowInfoRunnable(Audio472455 audio, final AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
	}

	/**
	 * Shows details for the item without metadata. The list refresh happens before the fields are
	 * set and before detailsShown becomes true.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.clearAudioDetails();
		audio.refreshList();
		
		audio.audioId = item.audioId;
		audio.album = "";  // album is N/A
		audio.artist = "";  // artist is N/A
		audio.albumArtUrl = "";  // album art is N/A
		audio.duration = "";  // duration is N/A
		audio.audioUrl = item.path;
		
		audio.updateAudioDetails();
		audio.detailsShown = true;
		audio.showDialog(2);
	}
}
