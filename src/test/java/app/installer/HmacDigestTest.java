package app.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class HmacDigestTest {
  private static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog"
      .getBytes(StandardCharsets.UTF_8);

  @Test
  public void matchesJceForShortBlockSizedAndLongKeys() throws Exception {
    for(int keyLength : new int[] {20, 64, 100}) {
      byte[] key = key(keyLength);
      HmacDigest mac = new HmacDigest(new Sha256());
      mac.init(new SecretKeyBytes(key));
      mac.update(MESSAGE, 0, MESSAGE.length);
      byte[] out = new byte[mac.getMacSize()];
      assertEquals(32, mac.doFinal(out, 0));
      assertArrayEquals("key length " + keyLength, jceHmac(key, MESSAGE), out);
    }
  }

  @Test
  public void nextMessageAfterDoFinalOrResetStartsFresh() throws Exception {
    byte[] key = key(100);
    HmacDigest mac = new HmacDigest(new Sha256());
    mac.init(new SecretKeyBytes(key));
    byte[] out = new byte[32];

    mac.update((byte)'x');
    mac.doFinal(out, 0);
    mac.update(MESSAGE[0]);
    mac.update(MESSAGE, 1, MESSAGE.length - 1);
    mac.doFinal(out, 0);
    assertArrayEquals(jceHmac(key, MESSAGE), out);

    mac.update(MESSAGE, 0, 10);
    mac.reset();
    mac.update(MESSAGE, 0, MESSAGE.length);
    mac.doFinal(out, 0);
    assertArrayEquals(jceHmac(key, MESSAGE), out);
    assertEquals("SHA-256/HMAC", mac.getAlgorithm());
  }

  private static byte[] key(int length) {
    byte[] key = new byte[length];
    for(int i = 0; i < length; ++i) {
      key[i] = (byte)(i * 7 + 1);
    }
    return key;
  }

  private static byte[] jceHmac(byte[] key, byte[] message) throws Exception {
    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(message);
  }

  private static class Sha256 implements Digest {
    private final MessageDigest digest;

    Sha256() throws NoSuchAlgorithmException {
      digest = MessageDigest.getInstance("SHA-256");
    }

    @Override
    public String getAlgorithmName() {
      return "SHA-256";
    }

    @Override
    public int getDigestSize() {
      return digest.getDigestLength();
    }

    @Override
    public void update(byte in) {
      digest.update(in);
    }

    @Override
    public void update(byte[] in, int inOffset, int length) {
      digest.update(in, inOffset, length);
    }

    @Override
    public int doFinal(byte[] out, int outOffset) {
      try {
        return digest.digest(out, outOffset, getDigestSize());
      } catch(DigestException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public void reset() {
      digest.reset();
    }
  }
}
