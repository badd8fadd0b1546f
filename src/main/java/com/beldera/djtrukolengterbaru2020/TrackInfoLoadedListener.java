/*
 * Copies loaded track details into the player's fields, then swaps the progress dialog for the
 * track info dialog.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * Fills the player's track fields for one item and shows the track info dialog in place of
 * the progress dialog.
 */
final class TrackInfoLoadedListener
  implements TrackDetailsListener
{
  TrackInfoLoadedListener(AudioPlayerActivity audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    this.audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
    this.audioplayer.hideProgress();
    this.audioplayer.trackTitle = this.item.title;
    // With null details, album, artist and genre are set to empty strings, so they never keep the
    // previous track's values. Title and path always come from the item.
    if (trackDetails != null)
    {
      this.audioplayer.trackAlbum = trackDetails.album;
      this.audioplayer.trackArtist = trackDetails.artist;
      this.audioplayer.trackGenre = trackDetails.genre;
    }
    else
    {
      this.audioplayer.trackAlbum = "";
      this.audioplayer.trackArtist = "";
      this.audioplayer.trackGenre = "";
    }
    this.audioplayer.trackComment = "";
    this.audioplayer.trackPath = this.item.path;
    this.audioplayer.updateDetails();
    // The ready flag is set only after every field is assigned; refreshControls and the dialog run
    // last, once the values they may display are in place.
    this.audioplayer.trackInfoReady = true;
    this.audioplayer.refreshControls();
    this.audioplayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }

  final AudioItem item;
  final AudioPlayerActivity audioplayer;
}
