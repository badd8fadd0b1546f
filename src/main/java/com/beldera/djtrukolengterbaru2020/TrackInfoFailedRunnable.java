package com.beldera.djtrukolengterbaru2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be had.
 */
final class TrackInfoFailedRunnable
  implements Runnable
{
  TrackInfoFailedRunnable(AudioPlayerActivity audioplayer)
  {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
  }

  final AudioPlayerActivity audioplayer;
}
