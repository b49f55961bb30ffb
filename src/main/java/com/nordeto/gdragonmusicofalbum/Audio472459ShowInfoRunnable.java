package com.nordeto.gdragonmusicofalbum;

final class Audio472459ShowInfoRunnable implements Runnable
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459ShowInfoRunnable(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same steps as Audio472459InfoCallback without metadata: only title and path are filled and
     * every other field is blanked. The list is refreshed before the fields are set here, but after
     * them in the callback.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshList();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
