/*
 * onHandleIntent reads the item, folder and sound type from extras; copyToMediaStore inserts a
 * media store row, streams the track's bytes into it and returns the row's URI, which then becomes
 * the default sound of that type. IntentService runs each intent on its worker thread. Any
 * IOException or RuntimeException on the way turns the reply into ERROR.
 */
package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared media store and makes it the default ringtone, notification
 * sound or alarm sound. A bundled track is read from the playlist's assets folder, any other from
 * its URL. The outcome is sent as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.Zendanex.turkeymusic.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays the success action unless the catch below replaces it.
		String action = PREFIX + "RINGTONE_SET";
		try
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			action = PREFIX + "ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		// For a URL ending in /x/tone.mp3, the display name is tone.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// An extension MimeTypeMap does not know yields a null type, so the row gets a generic
		// audio type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// The flag matching type is true and the other two are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			throw new IOException("The media store took no entry for " + name);

		// A bundled track is opened relative to the assets root, under the folder when one is
		// given: folder Audio569212 and uri tone_a.wav open Audio569212/tone_a.wav.
		InputStream in = item.isAsset() ?
				getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri) :
				new URL(item.uri).openStream();
		OutputStream out = getContentResolver().openOutputStream(uri);
		try
		{
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read reports the end with -1.
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
		return uri;
	}
}
