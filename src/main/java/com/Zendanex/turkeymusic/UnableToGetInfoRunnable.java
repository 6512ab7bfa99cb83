package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
  final Audio569214 owner;
  
  UnableToGetInfoRunnable(Audio569214 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // The progress dialog is removed before the toast is shown.
    this.owner.removeDialog(Audio569214.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
