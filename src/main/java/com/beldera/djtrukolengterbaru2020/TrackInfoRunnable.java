package com.beldera.djtrukolengterbaru2020;

/**
 * Same result as TrackInfoLoadedListener with no details: title and path come from the item, the
 * other fields are empty.
 */
final class TrackInfoRunnable
  implements Runnable
{
  TrackInfoRunnable(Audioplayer_1595050087_f9679277db paramAudioplayer1595050087f9679277db, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer1595050087f9679277db;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1595050087_f9679277db.access$4900(this.audioplayer);
    // Here access$5100 runs before the fields are filled, unlike in TrackInfoLoadedListener.
    Audioplayer_1595050087_f9679277db.access$5100(this.audioplayer);
    this.audioplayer.trackTitle = this.item.title;
    this.audioplayer.trackAlbum = "";
    this.audioplayer.trackArtist = "";
    this.audioplayer.trackGenre = "";
    this.audioplayer.trackComment = "";
    this.audioplayer.trackPath = this.item.path;
    Audioplayer_1595050087_f9679277db.access$4700(this.audioplayer);
    this.audioplayer.trackInfoReady = true;
    this.audioplayer.showDialog(2);
  }

  final AudioItem item;
  final Audioplayer_1595050087_f9679277db audioplayer;
}
