package com.rendabex.ahla.shealat2015;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's part: the media store as a phone shows it to an app that targets SDK 22, whose rows
 * keep the file path the app gives them. Robolectric's own media provider is the one of later
 * SDKs, which refuses such paths.
 */
public class LegacyMediaStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null factory gives an in-memory database, which starts empty each time the provider is
		// created.
		db = SQLiteDatabase.create(null);
		// _data keeps whatever path is inserted, which is what lets the app find rows by file
		// path.
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _size INTEGER, mime_type TEXT,"
				+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is ignored: internal and external content URIs share the one table.
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every row is reported as audio/mpeg.
		return "audio/mpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The returned URI is the one passed in, with the new row id appended.
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection, selectionArgs);
	}
}
