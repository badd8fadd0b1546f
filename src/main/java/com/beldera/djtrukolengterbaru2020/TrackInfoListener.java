package com.beldera.djtrukolengterbaru2020;

/**
 * Hands track info for one item back to the player.
 */
final class TrackInfoListener implements TrackInfoTask.Callback
{
  TrackInfoListener(AudioPlayerActivity paramAudioplayer1595050087f9679277db, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer1595050087f9679277db;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackInfo)
  {
    this.audioplayer.handleTrackInfo(this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message on the player. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.audioplayer.errorMessage = paramString;
  }

  final AudioItem item;
  final AudioPlayerActivity audioplayer;
}
