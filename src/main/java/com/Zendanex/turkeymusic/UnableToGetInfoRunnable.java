package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
  final Audio569214 owner;
  
  UnableToGetInfoRunnable(Audio569214 paramAudio569214)
  {
    this.owner = paramAudio569214;
  }
  
  @Override
  public final void run()
  {
    // The toast duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
