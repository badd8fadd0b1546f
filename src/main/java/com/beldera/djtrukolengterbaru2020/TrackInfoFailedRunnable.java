package com.beldera.djtrukolengterbaru2020;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast when track info could not be had.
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
    this.audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final AudioPlayerActivity audioplayer;
}
