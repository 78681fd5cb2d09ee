/*
 * Encrypts and decrypts byte arrays under named keys. The constructor reads ehi_cryptor.properties
 * and, from enable_safenet, opens either an NAESession or an RSASession; only the chosen one is
 * ever used. Key names get the configured env appended before use. With NAE on, encrypt puts 16
 * random salt bytes in front of the data, encrypts with AES/CBC/PKCS5Padding and prefixes a header
 * that carries the key name. Decrypt reads the leading bytes to pick one of three layouts, builds
 * the key name from the data, and strips the salt where that layout adds it; with NAE off, both
 * directions go to RSASession.
 */
package com.melsatro.bo.webconnect.core.crypto;

import com.ingrian.security.nae.NAECipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class SafenetKeySecureSession implements CryptoService {
	/**
	 * System property that tells the NAE library where its own configuration file is; the
	 * constructor sets it before opening the session.
	 */
	private static final String SAFENET_CONF_FILE_KEY = "com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Fixed IV shared by every call, used only when decoding the 1.5 layout, which carries no IV
	 * of its own.
	 */
	private static final IvParameterSpec RSA_IV_SPEC = new IvParameterSpec(
			new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });

	/**
	 * Exactly one of naeSession and rsaSession is assigned, chosen once in the constructor by
	 * enable_safenet.
	 */
	private NAESession naeSession;

	private RSASession rsaSession;

	private boolean isSafenetEnable;

	private String env;

	/**
	 * "DEFAULT_" + env, used when a caller passes a null or empty key name.
	 */
	private String defaultKeyName;

	public SafenetKeySecureSession() {
		this("/data/keyman");
	}

	/**
	 * A missing or unreadable properties file becomes a RuntimeException, and a missing or empty
	 * env becomes an IllegalArgumentException, so a constructed instance always has env and
	 * defaultKeyName set.
	 */
	public SafenetKeySecureSession(String configFolder) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(configFolder + File.separator
				+ "ehi_cryptor.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Could not find file ehi_cryptor.properties");
		}

		env = props.getProperty("env");
		if (env == null || env.length() == 0) {
			throw new IllegalArgumentException("'env' is not specified in ehi_cryptor.properties");
		}
		defaultKeyName = "DEFAULT_" + env;

		String enableSafenet = props.getProperty("enable_safenet");
		if (enableSafenet != null && enableSafenet.equalsIgnoreCase("true")) {
			isSafenetEnable = true;
			// Points at IngrianNAE.properties in the same config folder and is set before
			// getSession is called.
			System.setProperty(SAFENET_CONF_FILE_KEY, configFolder
					+ File.separator + "IngrianNAE.properties");

			String username = props.getProperty("safenet_username");
			String password = props.getProperty("safenet_password");

			naeSession = NAESession.getSession(username, password.toCharArray());
		} else {
			rsaSession = new RSASession(configFolder);
		}
	}

	/**
	 * This is used to encrypt data
	 * 
	 * @param data
	 *            the data to encrypt
	 * @param keyName
	 *            the name
	 * @return
	 */
	public byte[] encrypt(byte[] data, String keyName) {
		// With env "PROD", "CARD" becomes "CARD_PROD", "CARD_PROD" is kept, and null becomes
		// "DEFAULT_PROD".
		keyName = getRealKeyName(keyName);
		if (isSafenetEnable) {
			NAESecretKey secretKey;
			try {
				secretKey = NAEKey.getSecretKey(keyName, naeSession);
				NAECipher cipher = getNaeCipher();
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				// Salt goes in before encryption so the plaintext starts with fresh random bytes
				// on each call; both NAE decoders that call removeSaltBytes drop these 16 bytes
				// again.
				data = addSaltBytes(data);
				byte[] cipherBytes = cipher.doFinal(data);
				return addKeynameHeader(keyName, cipherBytes);
			} catch (Exception e) {
				throw new IllegalStateException(
						"Failed to decrypt data : " + e.getMessage(), e);
			}
		}
		return rsaSession.encrypt(data, keyName);
	}

	private byte[] addKeynameHeader(String keyName, byte[] cipherBytes) {
		// Uses the platform default charset, and decodeNAEFormatData decodes the name the same
		// way, so both sides must run with matching charsets.
		byte[] keyNameBytes = keyName.getBytes();
		int keyLength = keyNameBytes.length;
		// For "CARD_PROD" (9 bytes) the header is 12 bytes: 83, 75, 9, then the name, and the
		// ciphertext starts at index 12.
		int headerLength = 3 + keyLength;
		byte[] result = new byte[headerLength + cipherBytes.length];
		result[0] = 83;
		result[1] = 75;
		// The length is kept in a single byte, and decodeNAEFormatData reads it back as a signed
		// byte.
		result[2] = (byte) keyLength;
		System.arraycopy(keyNameBytes, 0, result, 3, keyLength);
		System.arraycopy(cipherBytes, 0, result, headerLength, cipherBytes.length);
		return result;
	}

	private String getRealKeyName(String keyName) {
		if (keyName == null || keyName.length() == 0) {
			keyName = defaultKeyName;
		} else {
			// Only the ending is checked, so with env "PROD" the name "XPROD" is left as it is,
			// with no "_PROD" added.
			if (!keyName.endsWith(env)) {
				keyName += "_" + env;
			}
		}
		return keyName;
	}

	private byte[] addSaltBytes(byte[] data) {
		SecureRandom rng = new SecureRandom();
		byte[] salt = new byte[16];
		rng.nextBytes(salt);
		byte[] newData = new byte[salt.length + data.length];
		System.arraycopy(salt, 0, newData, 0, salt.length);
		System.arraycopy(data, 0, newData, salt.length, data.length);
		return newData;
	}

	private NAECipher getNaeCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return NAECipher.getNAECipherInstance(TRANSFORMATION, "IngrianProvider");
	}

	public byte[] encrypt(byte[] bytes) {
		return encrypt(bytes, defaultKeyName);
	}

	/**
	 * the detailed implement of decrypt
	 * 
	 * @param data
	 * @param keyName
	 * @return
	 */
	public byte[] decrypt(byte[] data, String keyName) {
		if (isSafenetEnable) {
			byte[] decodedData = null;
			try {
				NAECipher cipher = getNaeCipher();

				// The tests run in this order: bytes 83 and 75 first, then a first byte from 49 to
				// 57, then 82, 75 and 77. Each needs the data to be at least that many bytes long.
				if (isNAEHeaderFormat(data)) {
					return decodeNAEFormatData(data, cipher);

				} else if (isRSAHeaderFormat15(data)) {
					// inner 1.5 version
					int rsaSeperatorIndex = getKeyIdSeperatorIndex(data);
					// If no separator is found, control falls through to the exception below.
					if (rsaSeperatorIndex != -1) {
						return decodeRSAHeaderFormat15Data(data, cipher,
								rsaSeperatorIndex);
					}
				} else if (isRSAHeaderFormat21(data)) {
					// inner 2.1 version
					return decodeRSAHeaderFormat21Data(data, cipher);
				}

				// Reached only when no layout returned a result; the catch below rethrows it
				// wrapped in an IllegalStateException like every other failure.
				if (decodedData == null) {
					throw new IllegalStateException(
							"Unrecognized header format.");
				}
			} catch (Exception e) {
				throw new IllegalStateException(
						"Failed to decrypt data : " + e.getMessage(), e);
			}
		}
		return rsaSession.decrypt(data);
	}

	// our standard header format = 'SK' + byte length of key name + key name +
	// ciphertext
	private byte[] decodeNAEFormatData(byte[] data, NAECipher cipher)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		// Header layout as written by addKeynameHeader; the key name is read from the data and
		// used to fetch the secret key.
		int keyLength =data[2];
		byte[] keyNameBytes = Arrays.copyOfRange(data, 3, 3 + keyLength);
		byte[] realCipherData = Arrays.copyOfRange(data,3 + keyLength, data.length);
		cipher.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey(new String(keyNameBytes),naeSession));
		byte[] decodedData = cipher.doFinal(realCipherData);
		return removeSaltBytes(decodedData);
	}

	private byte[] decodeRSAHeaderFormat21Data(byte[] data, NAECipher cipher)
			throws InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		RSAHeaderFormat21Parser parser = new RSAHeaderFormat21Parser(data);
		// The key name is "RSA_" plus the lower-cased UUID string that KMUUID.toString prints in
		// upper case; the result is returned as decrypted, with no salt bytes removed.
		String rsaKeyName = getRSAKeyName(parser.uuid.toLowerCase());
		cipher.init(Cipher.DECRYPT_MODE,  NAEKey.getSecretKey(rsaKeyName, naeSession), parser.iv);
		return cipher.doFinal(parser.encodedData);
	}

	private byte[] decodeRSAHeaderFormat15Data(byte[] data, NAECipher cipher,int rsaSeperatorIndex) 
			throws InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
		// With the separator at index 9, the key id is bytes 0 to 8 and the ciphertext starts at
		// index 10; the separator byte itself is skipped.
		byte[] keyIdData = Arrays.copyOfRange(data,0, rsaSeperatorIndex);
		String rsaKeyName = getRSAKeyName(new String(keyIdData));

		byte[] encodedData = Arrays.copyOfRange(data,rsaSeperatorIndex + 1, data.length);
		cipher.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey(rsaKeyName,naeSession), RSA_IV_SPEC);
		byte[] decodedData = cipher.doFinal(encodedData);
		return removeSaltBytes(decodedData);
	}

	private byte[] removeSaltBytes(byte[] decodedData) {
		// Input shorter than 16 bytes makes copyOfRange throw IllegalArgumentException.
		return Arrays.copyOfRange(decodedData,16, decodedData.length);
	}

	public byte[] decrypt(byte[] data) {
		return decrypt(data, defaultKeyName);
	}

	private String getRSAKeyName(String keyId) {
		return "RSA_" + keyId;
	}

	/**
	 * Returns the first of indexes 8, 9 and 10 that holds a zero byte, or -1 if none does or the
	 * data is 11 bytes or fewer.
	 */
	private int getKeyIdSeperatorIndex(byte[] data) {
		if (data.length > 11) {
			if (data[8] == 0) {
				return 8;
			} else if (data[9] == 0) {
				return 9;
			} else if (data[10] == 0) {
				return 10;
			}
		}
		return -1;
	}

	private boolean isNAEHeaderFormat(byte[] data) {
		return (data[0] == 83) && (data[1] == 75);
	}

	private boolean isRSAHeaderFormat15(byte[] data) {
		return (data[0] >= 49) && (data[0] <= 57);
	}

	private boolean isRSAHeaderFormat21(byte[] data) {
		return (data[0] == 82) && (data[1] == 75) && (data[2] == 77);
	}

	/**
	 * return the environment
	 * 
	 * @return
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * return the default key name to encrypt
	 * 
	 * @return
	 */
	public String getDefaultKeyName() {
		return defaultKeyName;
	}

	/**
	 * class the handle the format "RK.." format
	 */
	static class RSAHeaderFormat21Parser {
		IvParameterSpec iv;
		byte[] encodedData;
		String uuid;

		/**
		 * the logic to parse
		 * 
		 * @param data
		 */
		 RSAHeaderFormat21Parser(byte[] data) {
			// Bytes 25 to 32 and 33 to 40 are read as signed big-endian longs; BigInteger of
			// exactly 8 bytes fits in a long without loss.
			byte[] most = Arrays.copyOfRange(data, 25, 33);
			byte[] least = Arrays.copyOfRange(data, 33, 41);
			KMUUID kmuuid = new KMUUID(new BigInteger(most).longValue(),new BigInteger(least).longValue());
			uuid = kmuuid.toString();
			// The IV is taken from bytes 56 to 71 of the data.
			byte[] ivArray = Arrays.copyOfRange(data, 56, 72);
			iv = new IvParameterSpec(ivArray);
			// Byte 88 gives the length of the field that follows it; the ciphertext starts right
			// after that field, at 89 + csumLength.
			int csumLength = data[88];
			encodedData = Arrays.copyOfRange(data,89 + csumLength, data.length);
		}
	}

	/**
	 * Holds a 128-bit identifier as two longs and prints it as upper-case hex in 8-4-4-4-12
	 * groups.
	 */
	static class KMUUID implements Serializable {
		private final long mostSignificantBits;
		private final long leastSignificantBits;

		KMUUID(long mostSigBits, long leastSigBits) {
			mostSignificantBits = mostSigBits;
			leastSignificantBits = leastSigBits;
		}

		public KMUUID(String uuidString) {
			validate(uuidString);

			// Removing the dashes leaves 32 hex digits, read as four 8-digit parts.
			StringBuffer hex = new StringBuffer(uuidString.replaceAll("-", ""));

			// Shift binds tighter than OR, so the digits at 16 to 23 form the high 32 bits and the
			// digits at 24 to 31 the low 32. Eight hex digits always parse to a non-negative value
			// below 2^32, so the two halves never overlap.
			leastSignificantBits = parseHexPart(hex, 24)
					| parseHexPart(hex, 16) << 32;
			mostSignificantBits = parseHexPart(hex, 8)
					| parseHexPart(hex, 0) << 32;
		}

		private long parseHexPart(StringBuffer hex, int offset) {
			try {
				return Long.parseLong(hex.substring(offset, offset + 8), 16);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(
						"UUID has to be represented by the standard 36-char representation");
			}
		}

		private void validate(String uuidString) {
			if (uuidString.length() != 36 || uuidString.charAt(8) != '-'
					|| uuidString.charAt(13) != '-'
					|| uuidString.charAt(18) != '-'
					|| uuidString.charAt(23) != '-') {
				throw new IllegalArgumentException(
						"UUID has to be represented by the standard 36-char representation");
			}
		}

		public long getMostSignificantBits() {
			return mostSignificantBits;
		}

		public long getLeastSignificantBits() {
			return leastSignificantBits;
		}

		private static String toPaddedHex(long value, int width) {
			StringBuffer sb = new StringBuffer(Long.toHexString(value));

			while (sb.length() < width) {
				sb.insert(0, "0");
			}

			return sb.toString().toUpperCase();
		}

		public String toString() {
			// For mostSignificantBits 0x0123456789ABCDEF the first three groups are
			// "01234567-89AB-CDEF".
			return toPaddedHex(mostSignificantBits >>> 32, 8)
					+ "-"
					+ toPaddedHex((mostSignificantBits >> 16) & 0xffffl, 4)
					+ "-"
					+ toPaddedHex(mostSignificantBits & 0xffffl, 4)
					+ "-"
					+ toPaddedHex(leastSignificantBits >>> 48, 4)
					+ "-"
					+ toPaddedHex(leastSignificantBits & 0xffffffffffffl, 12);
		}

		public int hashCode() {
			// XOR of the four 32-bit halves, so equal values under equals give equal hashes.
			return ((int) (mostSignificantBits >>> 32) ^ (int) mostSignificantBits)
					^ ((int) (leastSignificantBits >>> 32) ^ (int) leastSignificantBits);
		}

		public boolean equals(Object other) {
			if (!(other instanceof KMUUID)) {
				return false;
			}
			KMUUID that = (KMUUID) other;
			return (this.mostSignificantBits == that.mostSignificantBits)
					&& (this.leastSignificantBits == that.leastSignificantBits);
		}

		/**
		 * Writes both longs in big-endian order: most significant bits at bytes 0 to 7, least at 8
		 * to 15.
		 */
		public byte[] toByteArray() {
			byte[] bytes = new byte[16];
			writeLong(bytes, 0, this.mostSignificantBits);
			writeLong(bytes, 8, this.leastSignificantBits);
			return bytes;
		}

		private void writeLong(byte[] bytes, int offset, long value) {
			for (int shift = 56; shift >= 0; shift -= 8) {
				bytes[(offset++)] = (byte) (value >>> shift);
			}
		}
	}

}
