/*
 * Builds a mask of any requested length from a seed using the supplied MessageDigest. Each block
 * is the hash of the seed followed by a 4-byte big-endian counter, and blocks are placed one after
 * another. A final partial block is cut to fit. The digest is reset on entry and is shared state,
 * so one instance must not be used by two threads at once.
 */
package com.lorvadex.android.ssm.service;

import java.security.MessageDigest;

/**
 * MGF1 is a mask-generation function based on a hash function rather than a
 * symmetric cipher.
 */
public class MGF1 {
    private MessageDigest digest;

    public MGF1(MessageDigest digest) {
        this.digest = digest;
    }

    private void writeBigEndianInt(int integer, byte[] output) {
        output[0] = (byte)(integer >>> 24);
        output[1] = (byte)(integer >>> 16);
        output[2] = (byte)(integer >>>  8);
        output[3] = (byte)(integer >>>  0);
    }

    public byte[] generateMask(byte[] seed, int length) {
        int dLen = digest.getDigestLength(), n;
        byte[] mask = new byte[length], buf = new byte[4];

        digest.reset();

        // Full blocks only: with a 20-byte digest and length 50, n runs 0 and 1 and fills bytes
        // 0..39.
        for(n = 0; n < length / dLen; n++) {
            writeBigEndianInt(n, buf);
            digest.update(seed);
            digest.update(buf);
            System.arraycopy(digest.digest(), 0, mask, n * dLen, dLen);
        }

        // The tail takes the leading bytes of one more hash: in the 50-byte example, n = 2
        // supplies the last 10 bytes. No block is added when length is a multiple of dLen.
        if (n * dLen < length) {
            writeBigEndianInt(n, buf);
            digest.update(seed);
            digest.update(buf);
            System.arraycopy(digest.digest(), 0, mask, n * dLen,
                    mask.length - (n * dLen));
        }

        return mask;
    }
}
