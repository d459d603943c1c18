/*
 * STAND-IN for the phone's contacts app (a host program): a ContentProvider for the contacts
 * authority, registered with Robolectric by the test's phone, holding the rows it is given, and
 * picked(), which answers the app's ACTION_PICK screen as the contacts app does: with the Uri of
 * the picked row, which the app then reads through the ContentResolver.
 */
package com.jalvevex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsAppStub extends ContentProvider {

  private final List<ContentValues> rows = new ArrayList<>();

  /** The result data of a picker screen on which the user picked this contact (phone may be null). */
  public static Intent picked(Context ctx, String name, String phone) {
    ContentValues row = new ContentValues();
    row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
    return new Intent().setData(ctx.getContentResolver()
        .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    rows.add(new ContentValues(values));
    return ContentUris.withAppendedId(uri, rows.size());
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(projection);
    int id = (int) ContentUris.parseId(uri);
    if (id >= 1 && id <= rows.size()) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) values[i] = rows.get(id - 1).get(projection[i]);
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
