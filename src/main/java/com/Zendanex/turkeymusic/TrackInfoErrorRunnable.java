/*
 * Runs when track info cannot be fetched: it removes dialog 3 from the owner screen and shows a
 * long toast saying so.
 */
package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  TrackInfoErrorRunnable(Audio569215 audioScreen)
  {
    this.owner = audioScreen;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio569215 owner;
}
