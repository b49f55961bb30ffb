/*
 * Receives track metadata for one AudioItem, copies it into Audio472459's track fields, then
 * refreshes the list and opens dialog 2.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472459InfoCallback implements InfoCallback
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472459InfoCallback(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMeta(TrackMeta trackMeta)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null trackMeta blanks artist, album and year, but title and path still come from the
        // item, so the dialog opens either way.
        if (trackMeta != null)
        {
            audio.trackArtist = trackMeta.artist;
            audio.trackAlbum = trackMeta.album;
            audio.trackYear = trackMeta.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.refreshList();
        audio.showDialog(2);
    }
}
