/*
 * Computes HMAC over a wrapped Digest with a fixed 64-byte block. init derives the two padded keys
 * and starts the inner hash, and update feeds message bytes to it. doFinal completes the inner
 * hash, hashes the outer pad followed by that result, and then resets, so the instance is ready
 * for another message under the same key.
 */
package app.installer;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.params.KeyParameter;

public class HmacDigest implements Mac {
  private byte[] innerPad;
  private byte[] outerPad;
  private Digest digest;
  private int digestSize;

  public HmacDigest(Digest baseDigest) {
    this.innerPad = new byte[64];
    this.outerPad = new byte[64];
    this.digest = baseDigest;
    this.digestSize = baseDigest.getDigestSize();
  }

  @Override
  public String getAlgorithmName() {
    return this.digest.getAlgorithmName() + "/HMAC";
  }

  @Override
  public void init(CipherParameters keyParameter) {
    int i;
    this.digest.reset();
    // keyParameter must be a KeyParameter, or the cast throws.
    byte[] secret = ((KeyParameter)keyParameter).getKey();
    int secretLength = secret.length;
    if(secretLength > 64) {
      // Keys longer than the block size are hashed first
      this.digest.update(secret, 0, secretLength);
      // The hashed key fills the first digestSize bytes of the 64-byte pad, and the rest is
      // zeroed.
      this.digest.doFinal(this.innerPad, 0);

      for(i = this.digestSize; i < this.innerPad.length; ++i) {
        this.innerPad[i] = 0;
      }

    } else {
      System.arraycopy(secret, 0, this.innerPad, 0, secret.length);

      for(i = secret.length; i < this.innerPad.length; ++i) {
        this.innerPad[i] = 0;
      }

    }

    // The outer pad is copied before the inner XOR runs, because both pads start from the same
    // padded key bytes.
    this.outerPad = new byte[this.innerPad.length];
    System.arraycopy(this.innerPad, 0, this.outerPad, 0, this.innerPad.length);

    for(i = 0; i < this.innerPad.length; ++i) {
      this.innerPad[i] = (byte)(this.innerPad[i] ^ 54);
    }

    for(i = 0; i < this.outerPad.length; ++i) {
      this.outerPad[i] = (byte)(this.outerPad[i] ^ 92);
    }

    // Primes the digest with the inner pad, so bytes passed to update are hashed after it.
    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }

  @Override
  public int getMacSize() {
    return this.digestSize;
  }

  @Override
  public void update(byte b) {
    this.digest.update(b);
  }

  @Override
  public void update(byte[] in, int inOffset, int length) {
    this.digest.update(in, inOffset, length);
  }

  @Override
  public int doFinal(byte[] dest, int destOffset) {
    // Finishing the inner hash into tmp also resets the digest, so the outer hash then covers only
    // the outer pad plus that result. dest needs digestSize bytes from destOffset.
    byte[] tmp = new byte[this.digestSize];
    this.digest.doFinal(tmp, 0);
    this.digest.update(this.outerPad, 0, this.outerPad.length);
    this.digest.update(tmp, 0, tmp.length);
    int len = this.digest.doFinal(dest, destOffset);
    this.reset();
    return len;
  }

  @Override
  public void reset() {
    this.digest.reset();
    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }
}
