package com.Zendanex.turkeymusic;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be retrieved.
 */
final class Audio569213UnableToGetInfoRunnable implements Runnable {
  /**
   * Audio569213 container.
   */
  final com.Zendanex.turkeymusic.Audio569213 outer;
  
  /**
   * Constructor. Initializes instance variables.
   *
   * @param outer Audio569213 container.
   */
  Audio569213UnableToGetInfoRunnable(Audio569213 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is removed first, so the toast is not shown underneath it.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
