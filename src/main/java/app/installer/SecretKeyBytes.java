package app.installer;

/**
 * The raw bytes of a secret key.
 */
public class SecretKeyBytes implements KeyParameter {
  private byte[] key;

  public SecretKeyBytes(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return this.key;
  }
}
