package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UriRouterTest {
  /**
   * The path after this authority is matched against the registered prefixes.
   */
  private static final String BASE = "content://app.installer.test/";

  private final List<Uri> deleted = new ArrayList<>();

  @Test
  public void longestRegisteredPrefixWins() {
    UriRouter router = new UriRouter();
    router.addStrategy("img", strategy("img", false));
    router.addStrategy("images", strategy("images", false));
    router.addStrategy("images/large", strategy("large", false));

    assertEquals("large", router.getName(uri("images/large/1")));
    assertEquals("images", router.getName(uri("images/small/1")));
    assertEquals("img", router.getName(uri("img/1")));
    // "imgs" still routes to "img": prefixes match on characters, not whole path segments.
    assertEquals("img", router.getName(uri("imgs/1")));
  }

  @Test
  public void writesReachOnlyStrategiesThatTakeThem() {
    UriRouter router = new UriRouter();
    router.addStrategy("rw", strategy("rw", true));
    router.addStrategy("ro", strategy("ro", false));

    assertTrue(router.canWrite(uri("rw/1")));
    assertEquals(uri("rw/1/rw"), router.insert(uri("rw/1"), new ContentValues()));

    assertFalse(router.canWrite(uri("ro/1")));
    // The read-only strategy answers delete with an AssertionError, so this must not reach it.
    router.delete(uri("ro/1"));
    try {
      router.insert(uri("ro/1"), new ContentValues());
      // An AssertionError here is not caught below, so the test fails if insert returns.
      throw new AssertionError("insert reached a read-only strategy");
    } catch(UnsupportedOperationException expected) {
    }
  }

  @Test
  public void deletesReachOnlyStrategiesThatAllowThem() {
    UriRouter router = new UriRouter();
    router.addStrategy("rw", strategy("rw", true));
    // Not writable but deletable: delete depends on canDelete alone.
    router.addStrategy("del", strategy("del", false, true));

    // "rw" is not deletable, so this delete must not reach it and nothing is noted.
    router.delete(uri("rw/1"));
    router.delete(uri("del/1"));

    assertEquals(Arrays.asList(uri("del/1")), deleted);
  }

  @Test(expected = IllegalArgumentException.class)
  public void unregisteredPathThrows() {
    UriRouter router = new UriRouter();
    router.addStrategy("images", strategy("images", true));
    // No registered prefix matches, so the router throws before any strategy is called.
    router.getType(uri("other/1"));
  }

  private static Uri uri(String path) {
    return Uri.parse(BASE + path);
  }

  private UriStrategy strategy(final String name, final boolean writable) {
    return strategy(name, writable, false);
  }

  // Answers getName with its name, canWrite with writable, canDelete with deletable, insert with the
  // URI plus its name and, if deletable, delete by noting the URI.
  private UriStrategy strategy(final String name, final boolean writable, final boolean deletable) {
    return (UriStrategy)Proxy.newProxyInstance(UriStrategy.class.getClassLoader(),
        new Class<?>[] {UriStrategy.class}, (proxy, method, args) -> {
          switch(method.getName()) {
            case "getName":
              return name;
            case "canWrite":
              return writable;
            case "insert":
              // For example, rw/1 comes back as rw/1/rw.
              return Uri.withAppendedPath((Uri)args[0], name);
            case "canDelete":
              return deletable;
            case "delete":
              if(!deletable) {
                throw new AssertionError(name + " got delete");
              }
              deleted.add((Uri)args[0]);
              // A void method returns null.
              return null;
            default:
              throw new AssertionError(name + " got " + method.getName());
          }
        });
  }
}
