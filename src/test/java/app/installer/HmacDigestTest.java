package app.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;

public class HmacDigestTest {
  private static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog"
      .getBytes(StandardCharsets.UTF_8);

  @Test
  public void matchesJceForShortBlockSizedAndLongKeys() throws Exception {
    // The keys are shorter than SHA-256's 64-byte block, exactly one block, and longer than a
    // block; HMAC hashes a longer key first.
    for(int keyLength : new int[] {20, 64, 100}) {
      byte[] key = key(keyLength);
      HmacDigest mac = new HmacDigest(new SHA256Digest());
      mac.init(new KeyParameter(key));
      mac.update(MESSAGE, 0, MESSAGE.length);
      byte[] out = new byte[mac.getMacSize()];
      // doFinal returns the number of bytes written: 32 for SHA-256.
      assertEquals(32, mac.doFinal(out, 0));
      assertArrayEquals("key length " + keyLength, jceHmac(key, MESSAGE), out);
    }
  }

  @Test
  public void nextMessageAfterDoFinalOrResetStartsFresh() throws Exception {
    byte[] key = key(100);
    HmacDigest mac = new HmacDigest(new SHA256Digest());
    mac.init(new KeyParameter(key));
    byte[] out = new byte[32];

    mac.update((byte)'x');
    // doFinal must reset the state, or the MAC of MESSAGE would still include the 'x'.
    mac.doFinal(out, 0);
    mac.update(MESSAGE[0]);
    // Byte-wise and ranged updates mixed must hash the same as one ranged update.
    mac.update(MESSAGE, 1, MESSAGE.length - 1);
    mac.doFinal(out, 0);
    assertArrayEquals(jceHmac(key, MESSAGE), out);

    mac.update(MESSAGE, 0, 10);
    // reset discards the partial input but keeps the key from init.
    mac.reset();
    mac.update(MESSAGE, 0, MESSAGE.length);
    mac.doFinal(out, 0);
    assertArrayEquals(jceHmac(key, MESSAGE), out);
    assertEquals("SHA-256/HMAC", mac.getAlgorithmName());
  }

  private static byte[] key(int length) {
    byte[] key = new byte[length];
    for(int i = 0; i < length; ++i) {
      // The bytes vary but repeat on every run, so the JCE reference uses the same key.
      key[i] = (byte)(i * 7 + 1);
    }
    return key;
  }

  private static byte[] jceHmac(byte[] key, byte[] message) throws Exception {
    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(message);
  }
}
