/*
 * Encrypts and decrypts text with AES-CBC under a key that depends only on this class's name, so
 * every instance shares it. The output is standard Base64 of a random 16-byte IV followed by the
 * ciphertext, and decrypt reads that layout back. decryptWithPrefix is decrypt with its failures
 * made unchecked.
 */
package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts secrets kept in this machine's files (AES, Base64 text with the IV in front). */
public class Cryptographer {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final SecretKeySpec key;

	public Cryptographer() {
		try {
			// The key is the first 16 bytes of the SHA-256 digest of the fully qualified class
			// name. Renaming or moving the class changes the key and makes earlier ciphertext
			// unreadable.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Cryptographer.class.getName().getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String cipherText) throws Exception {
		byte[] in = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is bytes 0 to 15 and the ciphertext is the rest. This class uses the standard
		// Base64 alphabet, not AESCryptographer's URL-safe one, so the two formats cannot be
		// mixed.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	/** @return the plain text of a secret kept encrypted in a service's settings */
	public String decryptWithPrefix(String cipherText) {
		try {
			// Any failure of decrypt is rethrown as an unchecked IllegalStateException.
			return decrypt(cipherText);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
