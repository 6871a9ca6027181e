package app.installer;

/**
 * Key, nonce and counter parameters.
 */
public class BaseKeyParams {
  protected byte[] key;
  protected byte[] nonce;
  protected int counter;

  public BaseKeyParams(byte[] key, byte[] nonce, int counter) {
    this.key = key;
    this.nonce = nonce;
    this.counter = counter;
  }
}
