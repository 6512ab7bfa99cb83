/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class Audio569208UnableToGetInfoRunnable implements Runnable {
  final Audio569208 screen;

  Audio569208UnableToGetInfoRunnable(Audio569208 screen) {
    this.screen = screen;
  }

  @Override
  public final void run() {
    screen.removeDialog(3);
    Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
