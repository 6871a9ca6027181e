package app.installer;

/**
 * Bit spreading for squaring and square roots over GF(2).
 */
public class BitUtils {

  /**
   * Moves even bits 2i to bit i and odd bits 2i+1 to bit 32+i. Each step swaps the middle two
   * quarters of every group, for groups of 4, 8, 16, 32 and then 64 bits.
   */
  public static long unshuffle(long x) {
    x = swapBits(x, 0x2222222222222222L, 1);
    x = swapBits(x, 0x0C0C0C0C0C0C0C0CL, 2);
    x = swapBits(x, 0x00F000F000F000F0L, 4);
    x = swapBits(x, 0x0000FF000000FF00L, 8);
    x = swapBits(x, 0x00000000FFFF0000L, 16);
    return x;
  }

  /**
   * Spreads bit i of x to bit 2i of a 128-bit value, zeros in between; the low word goes to
   * z[zOffset], the high word to z[zOffset + 1].
   */
  public static void expand64To128(long x, long[] z, int zOffset) {
    z[zOffset] = expand32To64((int)x);
    z[zOffset + 1] = expand32To64((int)(x >>> 32));
  }

  private static long expand32To64(int x) {
    long z = x & 0xFFFFFFFFL;
    z = (z | z << 16) & 0x0000FFFF0000FFFFL;
    z = (z | z << 8) & 0x00FF00FF00FF00FFL;
    z = (z | z << 4) & 0x0F0F0F0F0F0F0F0FL;
    z = (z | z << 2) & 0x3333333333333333L;
    z = (z | z << 1) & 0x5555555555555555L;
    return z;
  }

  // Swaps the bits under mask with the bits shift places above them.
  private static long swapBits(long x, long mask, int shift) {
    long t = (x ^ x >>> shift) & mask;
    return x ^ t ^ t << shift;
  }
}
