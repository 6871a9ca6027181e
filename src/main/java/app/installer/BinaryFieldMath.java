/*
 * Implements addition, multiplication, squaring, square root and inversion over GF(2^113), with
 * each element held as two longs that carry 64 plus 49 bits. Products and squares are first formed
 * as unreduced four-word values by multiplyImpl or expandBits, then folded back to two words by
 * reduce. The AndAdd variants skip that fold and XOR into a four-word accumulator, so a caller can
 * sum several products and reduce once. Results go into a caller-supplied array, and multiply,
 * square and squareN accept the same array as input and output.
 */
package app.installer;

import java.math.BigInteger;

import org.bouncycastle.math.raw.Interleave;
import org.bouncycastle.math.raw.Nat128;

/**
 * Arithmetic in GF(2^113); elements are held in two 64-bit words.
 */
public class BinaryFieldMath {

  public static void xorTwo(long[] x, long[] y, long[] z) {
    z[0] = x[0] ^ y[0];
    z[1] = x[1] ^ y[1];
  }

  public static void xorFour(long[] x, long[] y, long[] z) {
    z[0] = x[0] ^ y[0];
    z[1] = x[1] ^ y[1];
    z[2] = x[2] ^ y[2];
    z[3] = x[3] ^ y[3];
  }

  public static void addOne(long[] x, long[] z) {
    z[0] = x[0] ^ 1L;
    z[1] = x[1];
  }

  /**
   * reduceAt folds the bits from 113 upward of the two-word value once, into bits 0 and 9.
   */
  public static long[] fromBigInteger(BigInteger x) {
    long[] z = Nat128.fromBigInteger64(x);
    reduceAt(z, 0);
    return z;
  }

  /**
   * Computes x^(2^113 - 2), which is the inverse because every nonzero x has x^(2^113 - 1) = 1.
   * The chain builds exponents of the form 2^k - 1: x^3, then x^7, x^63 and x^127, then k = 14,
   * 28, 56 and 112 by squaring k times and multiplying. A final squaring gives 2^113 - 2.
   */
  public static void invert(long[] x, long[] z) {
    if(Nat128.isZero64(x)) {
      throw new IllegalStateException();
    } else {
      long[] t0 = Nat128.create64();
      long[] t1 = Nat128.create64();
      square(x, t0);
      multiply(t0, x, t0);
      square(t0, t0);
      multiply(t0, x, t0);
      squareN(t0, 3, t1);
      multiply(t1, t0, t1);
      square(t1, t1);
      multiply(t1, x, t1);
      squareN(t1, 7, t0);
      multiply(t0, t1, t0);
      squareN(t0, 14, t1);
      multiply(t1, t0, t1);
      squareN(t1, 28, t0);
      multiply(t0, t1, t0);
      squareN(t0, 56, t1);
      multiply(t1, t0, t1);
      square(t1, z);
    }
  }

  public static void multiply(long[] x, long[] y, long[] z) {
    long[] tt = Nat128.createExt64();
    multiplyImpl(x, y, tt);
    reduce(tt, z);
  }

  public static void multiplyAndAdd(long[] x, long[] y, long[] z) {
    long[] tt = Nat128.createExt64();
    multiplyImpl(x, y, tt);
    xorFour(z, tt, z);
  }

  /**
   * Folds word 3 and then word 2 into the lower words by XOR at shifts that follow from x^113 =
   * x^9 + 1. The top 15 bits left in word 1 are then folded into word 0, and the mask keeps word 1
   * at 49 bits.
   */
  public static void reduce(long[] xx, long[] z) {
    long x0 = xx[0];
    long x1 = xx[1];
    long x2 = xx[2];
    long x3 = xx[3];
    x2 ^= x3 >>> 49 ^ x3 >>> 40;
    x1 ^= x3 << 15 ^ x3 << 24;
    x0 ^= x2 << 15 ^ x2 << 24;
    x1 ^= x2 >>> 49 ^ x2 >>> 40;
    long t1 = x1 >>> 49;
    x0 ^= t1 ^ t1 << 9;
    z[0] = x0;
    z[1] = x1 & 562949953421311L;
  }

  public static void reduceAt(long[] zz, int at) {
    long x1 = zz[at + 1];
    long t1 = x1 >>> 49;
    zz[at] ^= t1 ^ t1 << 9;
    zz[at + 1] = x1 & 562949953421311L;
  }

  /**
   * Unshuffle moves each word's even-indexed bits to its low half and odd-indexed bits to its high
   * half. u0 gathers all even bits and u1 all odd bits, and u1 is then folded in through fixed
   * shifts.
   */
  public static void squareRoot(long[] x, long[] z) {
    long x0 = Interleave.unshuffle(x[0]);
    long x1 = Interleave.unshuffle(x[1]);
    long u1 = x0 >>> 32 | -4294967296L & x1;
    long u0 = 4294967295L & x0 | x1 << 32;
    z[0] = u0 ^ u1 << 5 ^ u1 << 57;
    z[1] = u1 >>> 59 ^ u1 >>> 7;
  }

  /**
   * In characteristic 2 a square only spreads the bits apart, so expanding each word to 128 bits
   * gives the unreduced square.
   */
  public static void square(long[] x, long[] z) {
    long[] tt = Nat128.createExt64();
    expandBits(x, tt);
    reduce(tt, z);
  }

  public static void squareAndAdd(long[] x, long[] z) {
    long[] tt = Nat128.createExt64();
    expandBits(x, tt);
    xorFour(z, tt, z);
  }

  /**
   * n below 1 still squares once, because the first squaring runs before the loop test.
   */
  public static void squareN(long[] x, int n, long[] z) {
    long[] tt = Nat128.createExt64();
    expandBits(x, tt);
    reduce(tt, z);

    while(--n > 0) {
      expandBits(z, tt);
      reduce(tt, z);
    }

  }

  /**
   * Karatsuba on 57-bit limbs: each 113-bit input is split at bit 57, three 57-by-57 products are
   * formed, and the middle term is recovered by XOR. The pieces are recombined at bit offsets 57,
   * 114 and 171 into the four output words.
   */
  protected static void multiplyImpl(long[] x, long[] y, long[] zz) {
    long x0 = x[0];
    long x1 = x[1] << 7 ^ x0 >>> 57;
    x1 &= 144115188075855871L;
    x0 &= 144115188075855871L;
    long y0 = y[0];
    long y1 = y[1] << 7 ^ y0 >>> 57;
    y1 &= 144115188075855871L;
    y0 &= 144115188075855871L;
    long[] t = new long[6];
    multiplyWords(x0, y0, t, 0);
    multiplyWords(x1, y1, t, 2);
    multiplyWords(x0 ^ x1, y0 ^ y1, t, 4);
    long t0 = t[1] ^ t[2];
    long t1 = t[0];
    long t2 = t[3];
    long t3 = t[4];
    long t4 = t[5];
    t3 ^= t1 ^ t0;
    t4 ^= t2 ^ t0;
    zz[0] = t1 ^ t3 << 57;
    zz[1] = t3 >>> 7 ^ t4 << 50;
    zz[2] = t4 >>> 14 ^ t2 << 43;
    zz[3] = t2 >>> 21;
  }

  /**
   * Carry-less product of two values below 2^57. The table holds y times every 3-bit polynomial.
   * Bits 0 to 2 of x are taken first, then x is consumed in 9-bit steps from shift 48 down to 3,
   * with three lookups per step. The result is split at bit 57 into two words.
   */
  protected static void multiplyWords(long x, long y, long[] z, int zOffset) {
    long[] table = new long[8];
    table[1] = y;
    table[2] = table[1] << 1;
    table[3] = table[2] ^ y;
    table[4] = table[2] << 1;
    table[5] = table[4] ^ y;
    table[6] = table[3] << 1;
    table[7] = table[6] ^ y;
    long high = 0L;
    long low = table[(int)x & 7];
    int shift = 48;

    do {
      int bits = (int)(x >>> shift);
      long product = table[bits & 7] ^ table[bits >>> 3 & 7] << 3 ^ table[bits >>> 6 & 7] << 6;
      low ^= product << shift;
      high ^= product >>> -shift;
      shift -= 9;
    } while(shift > 0);

    high ^= (x & 0x100804020100800L & y << 7 >> 63) >>> 8;
    z[zOffset] = low & 144115188075855871L;
    z[zOffset + 1] = low >>> 57 ^ high << 7;
  }

  protected static void expandBits(long[] x, long[] zz) {
    Interleave.expand64To128(x[0], zz, 0);
    Interleave.expand64To128(x[1], zz, 2);
  }
}
