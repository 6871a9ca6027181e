/*
 * Routes content operations to the UriStrategy registered under the longest path prefix of the URI
 * and forwards each call to it. Before delete, update or insert run, the chosen strategy is asked
 * canDelete, canUpdate or canWrite. A refused delete does nothing, while a refused insert or
 * update throws UnsupportedOperationException. Lookup repeats on every call, so a strategy added
 * later takes effect at once.
 */
package app.installer;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class UriRouter implements UriStrategy {
  private Map<String, UriStrategy> strategies = new HashMap<String, UriStrategy>();

  /**
   * path is stored without a leading slash, since findStrategy adds one. Registering the same path
   * again replaces the earlier strategy.
   */
  public void addStrategy(String path, UriStrategy strategy) {
    strategies.put(path, strategy);
  }

  @Override
  public void delete(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    // Deletes only when the strategy reports canDelete. Otherwise the call does nothing.
    if(strategy != null && strategy.canDelete(uri)) {
      strategy.delete(uri);
    }
  }

  @Override
  public String getType(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null ? strategy.getType(uri) : null;
  }

  @Override
  public boolean canDelete(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null && strategy.canDelete(uri);
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    final UriStrategy strategy = findStrategy(uri);
    // The strategy's own canWrite is consulted here, which is the same answer the router's
    // canWrite returns.
    if(strategy != null && strategy.canWrite(uri)) {
      return strategy.insert(uri, values);
    } else {
      throw new UnsupportedOperationException("Um, this should not have been called");
    }
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    final UriStrategy strategy = findStrategy(uri);
    if(strategy != null && strategy.canUpdate(uri)) {
      return strategy.update(uri, values, selection, selectionArgs);
    } else {
      throw new UnsupportedOperationException("Um, this should not have been called");
    }
  }

  @Override
  public boolean canUpdate(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null && strategy.canUpdate(uri);
  }

  @Override
  public boolean canWrite(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null && strategy.canWrite(uri);
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null ? strategy.openFile(uri, mode) : null;
  }

  @Override
  public boolean hasAssetFile(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null && strategy.hasAssetFile(uri);
  }

  @Override
  public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null ? strategy.openAssetFile(uri, mode) : null;
  }

  @Override
  public String getName(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null ? strategy.getName(uri) : null;
  }

  @Override
  public long getLength(final Uri uri) {
    final UriStrategy strategy = findStrategy(uri);
    return strategy != null ? strategy.getLength(uri) : -1;
  }

  // Picks the strategy registered under the longest path prefix of the URI
  private UriStrategy findStrategy(Uri uri) {
    // Matching is a plain string prefix test, so the key docs matches both /docs/a and /docsx.
    // With docs and docs/img registered, /docs/img/1 picks docs/img. Two different matching keys
    // can't have equal length, so the result doesn't depend on HashMap iteration order.
    Map.Entry<String, UriStrategy> current = null;
    String path = uri.getPath();
    for(Map.Entry<String, UriStrategy> entry : strategies.entrySet()) {
      if(path.startsWith("/" + entry.getKey())) {
        if(current == null || current.getKey().length() < entry.getKey().length()) {
          current = entry;
        }
      }
    }
    // A URI that matches no key fails with IllegalArgumentException rather than yielding null.
    if(current == null) {
      throw new IllegalArgumentException("Unable to find configured strategy for " + uri);
    }
    return current.getValue();
  }
}
