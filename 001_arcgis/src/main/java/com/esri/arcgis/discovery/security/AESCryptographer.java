/*
 * Encrypts and decrypts text with AES-CBC under a key derived from a caller's secret. encrypt
 * draws a fresh random 16-byte IV for each call and puts it in front of the ciphertext before
 * URL-safe Base64 encoding; decrypt splits the IV back off. Both go through run, which rethrows
 * cipher failures as IllegalStateException.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES under a key made from a secret text; URL-safe Base64 with the IV in front. */
public class AESCryptographer {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final SecretKeySpec key;

	public AESCryptographer(String secret) throws GeneralSecurityException {
		// The key is the first 16 bytes of the secret's SHA-256 digest, which gives AES-128. The
		// same secret yields the same key every time.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String plainText) throws UnsupportedEncodingException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8), 0);
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getUrlEncoder().encodeToString(out);
	}

	public String decrypt(String cipherText) throws UnsupportedEncodingException {
		byte[] in = Base64.getUrlDecoder().decode(cipherText);
		// Bytes 0 to 15 are the IV and the ciphertext starts at offset 16, so a 48-byte input
		// holds 32 bytes of ciphertext.
		return new String(run(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16), in, 16), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] iv, byte[] data, int offset) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
