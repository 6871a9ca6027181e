package app.installer;

import java.math.BigInteger;

/**
 * Storage for GF(2^113) elements: two 64-bit words, least significant word first, and four words
 * for unreduced products.
 */
public class BinaryFieldElements {

  /**
   * Bit i of x becomes bit i % 64 of word i / 64. x must be non-negative and fit in 128 bits.
   */
  public static long[] fromBigInteger(BigInteger x) {
    if(x.signum() < 0 || x.bitLength() > 128) {
      throw new IllegalArgumentException();
    }
    long[] z = create();
    z[0] = x.longValue();
    z[1] = x.shiftRight(64).longValue();
    return z;
  }

  public static boolean isZero(long[] x) {
    return (x[0] | x[1]) == 0L;
  }

  public static long[] create() {
    return new long[2];
  }

  public static long[] createExt() {
    return new long[4];
  }
}
