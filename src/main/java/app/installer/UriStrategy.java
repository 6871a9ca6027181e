package app.installer;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Handles the content calls for the URIs under one path.
 */
public interface UriStrategy {
  void delete(Uri uri);

  String getType(Uri uri);

  /**
   * The router asks canDelete before delete; on false it drops the delete without calling the
   * strategy.
   */
  boolean canDelete(Uri uri);

  Uri insert(Uri uri, ContentValues values);

  int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

  boolean canUpdate(Uri uri);

  /**
   * The router asks canWrite before insert; on false it throws UnsupportedOperationException
   * instead.
   */
  boolean canWrite(Uri uri);

  ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException;

  boolean hasAssetFile(Uri uri);

  AssetFileDescriptor openAssetFile(Uri uri, String mode);

  String getName(Uri uri);

  long getLength(Uri uri);
}
