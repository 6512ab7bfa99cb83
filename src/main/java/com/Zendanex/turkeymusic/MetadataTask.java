package com.Zendanex.turkeymusic;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks a screen keeps while its progress dialog is up, so that it
 * can cancel whichever one is running. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
}
