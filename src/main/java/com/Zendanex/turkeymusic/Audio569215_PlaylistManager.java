/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. A load
 * reads a stored playlist through Playlist.PlaylistLoader and rejects it when it is older than the
 * allowed age. An expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save writes the current playlist through a loader. The static
 * currentPlaylist carries a load or expand result into later expand and save requests, and every
 * status change is committed to shared preferences so the static readStatus helpers can report
 * progress from outside the service.
 */
package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569215_PlaylistManager extends IntentService {

	/**
	 * Action strings select the branch in onHandleIntent; ACTION_CANCEL is also acted on in
	 * onStartCommand before it is queued.
	 */
	public static final String ACTION_LOAD =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * For ACTION_EXPAND each of the four resource id extras must name a string-array resource; a
	 * missing extra defaults to 0, which is not such an id.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries status.name() on PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * STALE from NOT_FOUND or a cancel from a failure.
	 */
	private static final String EXTRA_STATUS =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager.broadcast.ERROR";

	/**
	 * One day: 1000 * 60 * 60 gives 3,600,000 ms per hour, and times 24 gives 86,400,000 ms. It
	 * applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String PREFS_NAME =
			"com.Zendanex.turkeymusic.Audio569215.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	private static Playlist currentPlaylist; // The last loaded or expanded playlist

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also replaces loader with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
	 * expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value that setStatus commits to preferences; broadcasts read it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Constructors */

	public Audio569215_PlaylistManager() {
		super("Audio569215_PlaylistManager");
	}

	/* Static Methods */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio569215_PlaylistManager.ACTION_LOAD, null,
				context, Audio569215_PlaylistManager.class
				);
		intent.putExtra(Audio569215_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		intent.putExtra(Audio569215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefsPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads what setStatus committed, so any component with a Context can query progress; returns
	 * UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here as well as LOADING, and isSavingOrExpanding also matches
	 * EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* Overriding Service Lifecycle Methods */

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result and error broadcast goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acted on here on the main thread because onHandleIntent runs queued intents one at a
		// time, so a cancel waiting behind a running load or expand would otherwise only be seen
		// after that work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Marking the loader and cancelling the expander lets their running work stop early;
			// onHandleIntent's checks then report CANCELLED_LOADING or CANCELLED_EXPANDING.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Don't allow cancellation of saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status, SAVING included.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* Implementing IntentService */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS
						);
				// A missing or empty filename ends at ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Tested before the null check, so a cancelled load reports CANCELLED_LOADING
					// through broadcastError rather than PLAYLIST_NOT_LOADED.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Null means stale, not found or failed; the status that loadPlaylist set
					// travels in EXTRA_STATUS.
					if (playlist == null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(resultIntent);
						return;
					}
					if (playlist == null) {
						return;
					}

					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before broadcasting so receivers of PLAYLIST_LOADED can fetch it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(resultIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last load or expand left here; with none, the request ends
				// at ERROR_EXPANDING and the error carries no id.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename
					= intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when filename is not empty. A missing extra is
					// null, which passes this test; savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding
						= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = 
										new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] tracks = 
											resources.getStringArray(filesResId);
									String[] titles = 
											resources.getStringArray(titlesResId);
									String[] descriptions = 
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = 
											resources.getStringArray(trackTypesResId);

									// Metadata is copied from the source playlist so the expanded
									// one keeps it; only the tracks come from the resource arrays.
									expander.description =
											playlist.description;
									expander.category =
											playlist.category;
									expander.artworkUri =
											playlist.artworkUri;
									expander.loadMode =
											playlist.loadMode;
									expander.ownerClassName =
											playlist.ownerClassName;
									// expand takes the four arrays and returns an expander whose
									// build produces the new Playlist.
									Playlist.PlaylistExpander expanderInstance =
											expander
											.expand(tracks, titles, descriptions, trackTypes);

									expanded =
											expanderInstance.build();
								}
							}
						}
					}

					// A cancel that arrived while expanding takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						// When saveAfterExpanding is set, savePlaylist later moves the stored
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService, the broadcast and currentPlaylist all get the expanded list.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded == null) {
							return;
						}

						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting so receivers and later save or expand
						// requests see the expanded list.
						currentPlaylist = expanded;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(resultIntent);

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* Instance Methods */

	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so readStatus in other components sees the new value once
		// this returns.
		status = newStatus;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, so setStatus must run before it;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the read, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancel returns without changing the status, which stays LOADING; a failure
				// gives ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Age of the stored playlist; a max age of 0 or less accepts any age
				long age = now - loader.timestamp;
				// With maxAge 5,000, timestamp 4,000 and now 10,000, age is 6,000 > 5,000, so
				// STALE. A timestamp of 12,000 gives age -2,000 < 0, which is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// Only a playlist that passes the age check reaches AudioService;
					// onHandleIntent then stores it in currentPlaylist.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED. Every other path (null playlist, null or
	 * empty filename, IOException) ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		Intent resultIntent = null;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel arriving now marks this saving loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					result = true;
					setStatus(PlaylistStatus.SAVED);

					resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(resultIntent);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}

		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
