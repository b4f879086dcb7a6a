/*
 * Opens the contact picker as soon as it is created and, when a contact comes back, registers the
 * song's downloaded file with the media store as a ringtone and stores that entry's URI as the
 * contact's custom ringtone. The song comes from ListDownloadsAdapter.items, which
 * DownloadsActivity sets in onResume, so the position extra indexes the Downloads list. The
 * activity finishes whatever the picker returns.
 */
package com.rendabex.ahla.shealat2015;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

import java.io.File;

/**
 * Lets the user pick a contact and makes the song at "position" of the Downloads list that
 * contact's ringtone.
 */
public class SelectContactActivity extends Activity {

	private static final int PICK_CONTACT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
			// Without a "position" extra the first row is used.
			SongInfo song = ListDownloadsAdapter.items.get(getIntent().getIntExtra("position", 0));
			File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)
					+ "/" + song.getFileName());
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Any earlier media row for the same path is deleted first, so repeated assignments
			// leave a single row for the file.
			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?",
					new String[] { file.getAbsolutePath() });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, song.getAlias());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			Uri songUri = getContentResolver().insert(uri, values);

			ContentValues contact = new ContentValues();
			contact.put(ContactsContract.Contacts.CUSTOM_RINGTONE, songUri.toString());
			getContentResolver().update(data.getData(), contact, null, null);
			Toast.makeText(this, "Ringtone set successfully", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
