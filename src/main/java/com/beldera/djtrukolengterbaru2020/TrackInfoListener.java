/*
 * Passes the result of a track info lookup for one item to the player. Details go to
 * handleTrackInfo together with the item, and an error message is kept only for two codes.
 */
package com.beldera.djtrukolengterbaru2020;

final class TrackInfoListener implements TrackInfoTask.Callback
{
  TrackInfoListener(AudioPlayerActivity audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails trackDetails)
  {
    this.audioplayer.handleTrackInfo(this.item, trackDetails);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Only these two codes keep the message on the player. Other codes are dropped.
    if ((errorCode == TrackInfoTask.ERROR_NO_SOURCE) || (errorCode == TrackInfoTask.ERROR_UNREADABLE))
      this.audioplayer.errorMessage = errorMessage;
  }

  final AudioItem item;
  final AudioPlayerActivity audioplayer;
}
