/*
 * Passes track info to Audio472455.showTrackInfo along with the item given at construction. For
 * errors, only codes -3 and -1 store their text in errorMessage; other codes are ignored.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472455ResultListener implements TrackInfoTask.ResultListener
{
	private final Audio472455 audio;
	final AudioItem item;

	Audio472455ResultListener(Audio472455 audio, final AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorText, int errorCode)
	{
		switch (errorCode) {
		case -3:
		case -1:
			audio.errorMessage = errorText;
			break;
		default:
			break;
		}
	}
}
