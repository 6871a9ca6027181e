/*
 * Extends IESParameters with one extra int, which is passed through the constructor and returned
 * unchanged by getLength.
 */
package app.installer;

import org.bouncycastle.crypto.params.IESParameters;

public class KeyParamsWithLength extends IESParameters {
  private int length;

  public KeyParamsWithLength(byte[] key, byte[] nonce, int counter, int length) {
    super(key, nonce, counter);
    this.length = length;
  }

  public int getLength() {
    return this.length;
  }
}
