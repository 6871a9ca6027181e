package app.installer;

/**
 * A message digest handed in by the caller. doFinal writes the hash and leaves the digest reset.
 */
public interface Digest {
  String getAlgorithmName();

  int getDigestSize();

  void update(byte in);

  void update(byte[] in, int inOffset, int length);

  int doFinal(byte[] out, int outOffset);

  void reset();
}
