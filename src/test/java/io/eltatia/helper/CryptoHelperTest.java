/*
 * Checks the AES and keyed SHA-256 helpers, both of which return Base62 text.
 */
package io.eltatia.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class CryptoHelperTest {

	/**
	 * Sixteen bytes, an AES-128 key length.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

	@Test
	void aesRoundTripsThroughBase62() {
		String encrypted = CryptoHelper.AESEncrypt(KEY, "card 4111-1111", null);

		assertTrue(encrypted.matches("[0-9A-Za-z]+"), encrypted);
		assertNotEquals("card 4111-1111", encrypted);
		assertEquals("card 4111-1111", CryptoHelper.AESDecrypt(KEY, encrypted, null));
		// Text that is not valid cipher text decrypts to null instead of throwing.
		assertNull(CryptoHelper.AESDecrypt(KEY, "abc", null));
	}

	@Test
	void keyedDigestIsTheBase62OfKeyThenText() throws Exception {
		// The expected digest hashes the key bytes first and the text after, as one SHA-256 input.
		MessageDigest sha256 = MessageDigest.getInstance("SHA256");
		sha256.update(KEY);
		byte[] expected = sha256.digest("alice".getBytes(StandardCharsets.UTF_8));

		String digest = CryptoHelper.SHA256(KEY, "alice", null);

		assertArrayEquals(expected, Base62.Base62GMP.decode(digest.getBytes(StandardCharsets.UTF_8)));
		// Leaving out the key changes the digest, so the key is part of the hashed input.
		assertNotEquals(digest, CryptoHelper.SHA256(null, "alice", null));
	}
}
