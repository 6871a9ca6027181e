package app.installer;

/**
 * A message authentication code. doFinal writes the code and leaves the Mac ready for the next
 * message under the same key.
 */
public interface Mac {
  String getAlgorithm();

  void init(KeyParameter keyParameter);

  int getMacSize();

  void update(byte in);

  void update(byte[] in, int inOffset, int length);

  int doFinal(byte[] out, int outOffset);

  void reset();
}
