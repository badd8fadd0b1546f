/*
 * Shows the track info dialog for one item without looked-up details. It takes title and path from
 * the item and clears album, artist, genre and comment.
 */
package com.beldera.djtrukolengterbaru2020;

final class TrackInfoRunnable
  implements Runnable
{
  TrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
    this.audioplayer.hideProgress();
    // Here refreshControls runs before the fields are filled, unlike in TrackInfoLoadedListener.
    this.audioplayer.refreshControls();
    this.audioplayer.trackTitle = this.item.title;
    this.audioplayer.trackAlbum = "";
    this.audioplayer.trackArtist = "";
    this.audioplayer.trackGenre = "";
    this.audioplayer.trackComment = "";
    this.audioplayer.trackPath = this.item.path;
    // updateDetails runs after every field is assigned, so any field it reads already holds this
    // item's values.
    this.audioplayer.updateDetails();
    this.audioplayer.trackInfoReady = true;
    this.audioplayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }

  final AudioItem item;
  final AudioPlayerActivity audioplayer;
}
