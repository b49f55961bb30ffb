/*
 * Forwards track-info task results for one AudioItem to Audio472459: success shows the info, and
 * only error codes -3 and -1 store the message.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472459ResultListener implements TrackInfoTask.ResultListener
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459ResultListener(Audio472459 audio, AudioItem item)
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
    public final void onError(String message, int code)
    {
        // Other codes are ignored and leave errorMessage unchanged.
        switch (code)
        {
        case -3:
        case -1:
            audio.errorMessage = message;
            break;
        }
    }
}
