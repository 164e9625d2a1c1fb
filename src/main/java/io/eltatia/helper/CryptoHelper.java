/*
 * Hashes and AES-encrypts data, turning binary results into text with Base62.Base62GMP.encode and
 * back with its decode. The String overloads encode their input in the given charset, or
 * UTF8CharsetEncoding when it is null, and hand the bytes to the byte-array versions, which do the
 * work. Failures are printed to standard error and reported as a null return rather than thrown.
 */
package io.eltatia.helper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
	/**
	 * Default for every method given a null charset; it is public and not final, so reassigning it
	 * changes that default for all later calls.
	 */
	public static Charset UTF8CharsetEncoding = StandardCharsets.UTF_8;
	
	
	public static class Info {
		int length;
		String output;
	}
	
	public final static String MD5(byte[] keys, String originalString, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		return digest("MD5", keys, originalString.getBytes(charset), charset);
	}
	
	public final static String SHA1(byte[] keys, String originalString, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		return digest("SHA1", keys, originalString.getBytes(charset), charset);
	}
	
	public final static String SHA256(byte[] keys, String originalString, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		return digest("SHA256", keys, originalString.getBytes(charset), charset);
	}
	
	public final static String MD5(byte[] keys, byte[] data, Charset charset) {
		return digest("MD5", keys, data, charset);
	}
	
	public final static String SHA1(byte[] keys, byte[] data, Charset charset) {
		return digest("SHA1", keys, data, charset);
	}
	
	public final static String SHA256(byte[] keys, byte[] data, Charset charset) {
		return digest("SHA256", keys, data, charset);
	}
	
	/**
	 * Non-empty key bytes are fed to the digest before the data, so the result is the hash of key
	 * followed by data; a null or empty key hashes the data alone. The charset only turns the
	 * encoded hash bytes into a String. An algorithm name the platform does not provide returns
	 * null.
	 */
	public final static String digest(String algorithm, byte[] keys, byte[] data, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		try {
		    MessageDigest digest = MessageDigest.getInstance(algorithm);
		    if(keys != null && keys.length > 0) digest.update(keys);
		    digest.update(data);
		    byte[] hashbytes = digest.digest();
		    return new String(Base62.Base62GMP.encode(hashbytes), charset);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		    return null;
		}
	}
	
	public static String AESEncrypt(byte[] key, String text, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		byte[] bytes = AESEncrypt(key, null, text.getBytes(charset));
		return bytes == null ? null : new String(Base62.Base62GMP.encode(bytes), charset);
    }
	
	/**
	 * Reverses the String AESEncrypt: it decodes the text, decrypts with the same null-IV default
	 * and rebuilds the string, so the key and charset must match those used to encrypt.
	 */
	public static String AESDecrypt(byte[] key, String text, Charset charset) {
		charset = charset == null ? UTF8CharsetEncoding : charset;
		byte[] bytes = AESDecrypt(key, null, Base62.Base62GMP.decode(text.getBytes(charset)));
		return bytes == null ? null : new String(bytes, charset);
    }
	
	/**
	 * CBC with PKCS5 padding always adds 1 to 16 bytes, so a 5-byte input gives 16 bytes and a
	 * 16-byte input gives 32. The key must be 16, 24 or 32 bytes and a given IV 16 bytes, or the
	 * exception is printed and null returned. A null IV means sixteen zero bytes, as in
	 * AESDecrypt.
	 */
	public static byte[] AESEncrypt(byte[] key, byte[] initialVector, byte[] text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if(initialVector == null) {
	            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
	            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            } else {
            	IvParameterSpec iv = new IvParameterSpec(initialVector);
	            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            }
            return cipher.doFinal(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Input whose length is not a multiple of 16, or a wrong key that breaks the padding check,
	 * ends in a printed exception and null.
	 */
	public static byte[] AESDecrypt(byte[] key, byte[] initialVector, byte[] text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if(initialVector == null) {
	            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
	            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            } else {
            	IvParameterSpec iv = new IvParameterSpec(initialVector);
	            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            }
            
            return cipher.doFinal(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
}
