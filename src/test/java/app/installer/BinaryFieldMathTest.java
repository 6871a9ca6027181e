package app.installer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Random;

public class BinaryFieldMathTest {
  /**
   * Elements are two longs, low word first; bit 0 of word 0 is x^0.
   */
  private static final long[] ONE = {1L, 0L};

  /**
   * A fixed seed, so a failing element comes back on every run.
   */
  private final Random random = new Random(113);

  @Test
  public void inverseTimesSelfIsOne() {
    for(int i = 0; i < 50; ++i) {
      long[] x = randomElement();
      long[] z = new long[2];
      BinaryFieldMath.invert(x, z);
      // The output is the same array as an input; multiply must allow this.
      BinaryFieldMath.multiply(x, z, z);
      assertArrayEquals(ONE, z);
    }
    long[] z = new long[2];
    BinaryFieldMath.invert(ONE, z);
    assertArrayEquals(ONE, z);
  }

  @Test(expected = IllegalStateException.class)
  public void zeroHasNoInverse() {
    BinaryFieldMath.invert(new long[2], new long[2]);
  }

  @Test
  public void squaringAgreesWithMultiplyAndSquareRootUndoesIt() {
    for(int i = 0; i < 50; ++i) {
      long[] x = randomElement();
      long[] square = new long[2];
      long[] product = new long[2];
      BinaryFieldMath.square(x, square);
      BinaryFieldMath.multiply(x, x, product);
      assertArrayEquals(product, square);

      long[] root = new long[2];
      BinaryFieldMath.squareRoot(square, root);
      assertArrayEquals(x, root);

      long[] thrice = new long[2];
      BinaryFieldMath.square(square, thrice);
      // Squaring in place; three squarings give x^8, which squareN(x, 3) must match.
      BinaryFieldMath.square(thrice, thrice);
      long[] squaredN = new long[2];
      BinaryFieldMath.squareN(x, 3, squaredN);
      assertArrayEquals(thrice, squaredN);
    }
  }

  @Test
  public void multiplyAndAddAccumulatesUnreducedProducts() {
    long[] x = randomElement();
    long[] y = randomElement();
    long[] w = randomElement();
    // Four words hold the unreduced product of two 113-bit elements. Both products are summed
    // first and reduced once.
    long[] sum = new long[4];
    BinaryFieldMath.multiplyAndAdd(x, y, sum);
    BinaryFieldMath.multiplyAndAdd(x, w, sum);
    BinaryFieldMath.reduce(sum, sum);

    long[] yw = new long[2];
    // Field addition is xor, so the check is x*y + x*w == x*(y + w).
    BinaryFieldMath.xorTwo(y, w, yw);
    long[] expected = new long[2];
    BinaryFieldMath.multiply(x, yw, expected);
    // After reduce, only the low two words hold the element.
    assertArrayEquals(expected, new long[] {sum[0], sum[1]});
  }

  @Test
  public void fromBigIntegerReducesByTheFieldPolynomial() {
    // x^113 = x^9 + 1
    assertArrayEquals(new long[] {0x201L, 0L},
        BinaryFieldMath.fromBigInteger(BigInteger.ONE.shiftLeft(113)));
    // 2^64 + 5 is already below 2^113, so it comes back unreduced: 5 in the low word, 1 in the
    // high.
    assertArrayEquals(new long[] {5L, 1L},
        BinaryFieldMath.fromBigInteger(BigInteger.ONE.shiftLeft(64).or(BigInteger.valueOf(5))));
  }

  private long[] randomElement() {
    BigInteger value;
    do {
      value = new BigInteger(113, random);
    } while(value.signum() == 0);
    return BinaryFieldMath.fromBigInteger(value);
  }
}
