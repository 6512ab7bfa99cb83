/*
 * Tests setting a bundled track as ringtone, notification sound or alarm sound from Audio569208's
 * context menu. MediaStoreProvider, registered under the "media" authority, gives each insert a
 * numbered URI and keeps its bytes in a cache file, so the test can compare the file behind the
 * chosen default sound with the asset. Robolectric scripts the permission flow: the write-settings
 * app op is switched through AppOpsManager, storage permission is granted or denied, and the
 * results are delivered to the screen. assertSetBy then runs the service the screen started
 * directly and checks the outcome.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/** The host's shared media store: each insert gets a file, and its MIME type is kept. */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * MIME type for each inserted URI, returned by getType.
		 */
		final Map<Uri, String> types = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public String getType(Uri uri) { return types.get(uri); }

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// IDs follow the map size, so inserts get .../1, .../2 and so on.
			Uri entry = ContentUris.withAppendedId(uri, types.size() + 1);
			types.put(entry, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			return entry;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode)
		{
			try
			{
				// Write modes from parseMode create the file; opening for read before any write
				// throws FileNotFoundException, rethrown unchecked because this override declares
				// no checked exception.
				return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
			}
			catch (FileNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}

		File file(Uri uri)
		{
			// The backing file is named after the last path segment, such as media-1.
			return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
		}
	}

	private Application app;
	private AppHost<Audio569208> host;
	private LocalFeedServer feed;
	private Audio569208 screen;
	private MediaStoreProvider mediaStore;

	@Before
	public void startScreen() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		feed = LocalFeedServer.start();
		// Registering under authority "media" routes MediaStore URIs to this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The app sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = host.open(new Intent(app, Audio569208.class)).get();
		host.runStartedServices();
	}

	@After
	public void closeScreen()
	{
		host.close();
		feed.stop();
	}

	private void pick(int group, int row)
	{
		// The item id is the row and the group is the sound type, as the tests use them: 1
		// ringtone, 2 notification, 3 alarm.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** The user's switch on the system write-settings screen. */
	private void writeSettings(int mode)
	{
		// Sets the WRITE_SETTINGS app-op mode for this uid and package, which stands for the
		// user's switch.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * Runs the started SetRingtoneService as the host would, then checks the sound of that type
	 * is set, the media store entry holds the tone and the screen shows the outcome.
	 */
	private void assertSetBy(Intent started, int type, byte[] tone) throws Exception
	{
		ShadowToast.reset();
		// The service is created and onHandleIntent is called directly on the test thread, so the
		// work is done before the asserts; idle() then runs what was posted to the main looper
		// before the toast is read.
		Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default sound URI points to a media entry, and its backing file must hold exactly
		// the asset bytes.
		assertArrayEquals(tone, Files.readAllBytes(mediaStore.file(sound).toPath()));
		assertEquals(app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuSetsABundledToneAsRingtoneNotificationAndAlarmSound() throws Exception
	{
		byte[] tone;
		try (InputStream in = app.getAssets().open("Audio569208/tone_e.wav"))
		{
			tone = new byte[in.available()];
			// The single read must fill the buffer, which the assert checks.
			assertEquals(tone.length, in.read(tone));
		}

		// Ringtone: writing settings is not yet allowed, so the confirm dialog sends the user to
		// the system screen, and the storage permission is asked for on the way back.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The screen uses request code 50 for the settings screen; the result is sent back on that
		// intent below.
		assertEquals(50, settings.requestCode);
		// The app op is allowed before the result arrives, so the screen goes on to ask for
		// storage permission.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		// Both steps are needed: the shadow grant is what later permission checks read, and the
		// result callback is what starts the service.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertSetBy(shadowOf(app).getNextStartedService(), RingtoneManager.TYPE_RINGTONE, tone);

		// Notification and alarm sound: both permissions are held now, so the service starts at once.
		pick(2, 1);
		assertSetBy(shadowOf(app).getNextStartedService(), RingtoneManager.TYPE_NOTIFICATION, tone);
		pick(3, 1);
		assertSetBy(shadowOf(app).getNextStartedService(), RingtoneManager.TYPE_ALARM, tone);
	}

	@Test
	public void deniedStoragePermissionAndLiveStreamStartNoService()
	{
		pick(3, 0);
		// Without storage permission, the alarm request for row 0 asks for it with code 3, as
		// group 1 got code 1 above.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// A denied result starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 is Local Radio, a live stream; a toast naming the sound type appears and no
		// service starts.
		pick(2, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
