package com.lorvadex.android.ssm.service;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class MGF1Test {

	private static final byte[] SEED = "seed".getBytes(StandardCharsets.UTF_8);

	@Test
	public void masksBelowAtAndAboveDigestSizeMatchTheDefinition() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update((byte) 1); // leftover input must not leak into the mask
		MGF1 mgf1 = new MGF1(digest);
		// The lengths are 0, below, equal to, between and above the 32-byte SHA-256 block. 50
		// takes two blocks cut to 50, 64 takes exactly two, and 100 takes four cut to 100.
		for (int length : new int[] { 0, 10, 32, 50, 64, 100 }) {
			assertArrayEquals("length " + length, reference(length), mgf1.generateMask(SEED, length));
		}
	}

	// hash(seed || counter) for counter = 0, 1, ..., cut to length.
	private static byte[] reference(int length) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each counter is a 4-byte big-endian int, the order ByteBuffer writes by default.
		for (int counter = 0; out.size() < length; counter++) {
			digest.update(SEED);
			digest.update(ByteBuffer.allocate(4).putInt(counter).array());
			// digest() resets the digest, so each block hashes only the seed and one counter.
			out.write(digest.digest());
		}
		return Arrays.copyOf(out.toByteArray(), length);
	}
}
