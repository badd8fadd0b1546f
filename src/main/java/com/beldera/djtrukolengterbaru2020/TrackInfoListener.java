package com.beldera.djtrukolengterbaru2020;

/**
 * Hands track info for one item back to the player.
 */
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
    // Only codes -3 and -1 keep the message on the player. Other codes are dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.audioplayer.errorMessage = errorMessage;
  }

  final AudioItem item;
  final AudioPlayerActivity audioplayer;
}
