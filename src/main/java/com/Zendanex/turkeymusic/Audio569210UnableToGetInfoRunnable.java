/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class Audio569210UnableToGetInfoRunnable
  implements Runnable
{
  final Audio569210 audio;

  Audio569210UnableToGetInfoRunnable(Audio569210 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
