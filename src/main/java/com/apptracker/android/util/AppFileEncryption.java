/*
 * Encrypts and decrypts strings with a symmetric cipher whose 128-bit key comes from a
 * KeyGenerator fed by a SecureRandom seeded with the password bytes. encrypt and decrypt derive
 * the key by the same steps and differ only in cipher mode. Ciphertext travels as uppercase hex
 * text: encrypt hex-encodes the cipher output and decrypt parses the hex back to bytes before
 * deciphering. The algorithm names come from decodeString calls on other classes.
 */
package com.apptracker.android.util;

import com.apptracker.android.nativead.ATViewWatcher;
import com.apptracker.android.nativead.template.ATNativeAdViewAttributes;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generic symmetric encryption of data using a key derived from a password.
 */
public class AppFileEncryption {

  public static String encrypt(String password, String data) throws
      InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    // getBytes uses the platform default charset, so a password or text encrypted on one charset
    // must be decrypted on the same one.
    byte[] encryptionKeyData = deriveKey(password.getBytes());
    byte[] processedData = encryptBytes(encryptionKeyData, data.getBytes());
    return bytesToHex(processedData);
  }

  public static String decrypt(String password, String encryptedData) throws
      InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    byte[] decryptionKeyData = deriveKey(password.getBytes());

    byte[] processedData = hexToBytes(encryptedData);

    byte[] decryptedData = decryptBytes(decryptionKeyData, processedData);
    return new String(decryptedData);
  }

  /**
   * The seed is set on the SecureRandom before kgen.init, so it feeds the generator's randomness;
   * the fixed 128-bit size means getEncoded returns 16 bytes.
   */
  private static byte[] deriveKey(byte[] seed)
      throws NoSuchAlgorithmException {
    KeyGenerator kgen =
        KeyGenerator.getInstance(ATViewWatcher.decodeString(""));
    SecureRandom sr =
        SecureRandom.getInstance(ATNativeAdViewAttributes.decodeString(""));
    sr.setSeed(seed);
    kgen.init(128, sr);
    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  private static byte[] encryptBytes(byte[] raw, byte[] clear)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec skeySpec =
        new SecretKeySpec(raw, ATViewWatcher.decodeString(""));
    Cipher cipher =
        Cipher.getInstance(ATNativeAdViewAttributes.decodeString(""));
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.doFinal(clear);
  }

  private static byte[] decryptBytes(byte[] raw, byte[] encrypted)
      throws InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec skeySpec =
        new SecretKeySpec(raw, ATViewWatcher.decodeString(""));
    Cipher cipher =
        Cipher.getInstance(ATNativeAdViewAttributes.decodeString(""));
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    return cipher.doFinal(encrypted);
  }

  /**
   * A null array yields an empty string; each byte becomes exactly two characters, hence the len *
   * 2 capacity.
   */
  private static String bytesToHex(byte[] data) {
    if (data == null) {
      return "";
    } else {
      int len = data.length;
      StringBuffer buf = new StringBuffer(len * 2);

      for (int i = 0; i < len; ++i) {
        appendHexByte(buf, data[i]);
      }

      return buf.toString();
    }
  }

  private static final String HEX_DIGITS = "0123456789ABCDEF";

  private static void appendHexByte(StringBuffer buf, byte b) {
    // The mask is needed because b >> 4 keeps the sign bits of a negative byte; for (byte) 0xA7,
    // which is -89, the high nibble gives 10 and 'A', the low gives 7, so "A7".
    buf.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
  }

  /**
   * A trailing odd character is ignored; "A7" parses to 167 and the cast stores -89, while any
   * non-hex pair throws NumberFormatException.
   */
  private static byte[] hexToBytes(String hex) {
    int length = hex.length() / 2;
    byte[] bytes = new byte[length];

    for (int bytesOffset = 0, stringOffset = 0; bytesOffset < length; bytesOffset++) {
      String hexByte = hex.substring(stringOffset, stringOffset + 2);
      int valueByte = Integer.valueOf(hexByte, 16);
      bytes[bytesOffset] = (byte) valueByte;
      stringOffset += 2;
    }

    return bytes;
  }

  // XORs characters from the end, alternating between 13 and 40
  public static String xorChars(String str){
    // Each index's key depends only on its distance from the end, so for "abc" index 2 and index 0
    // are XORed with 13 and index 1 with 40, and applying the method twice restores the input.
    char[] arr = str.toCharArray();
    int i = arr.length - 1;
    while(i >= 0) {
      arr[i] = (char) (str.charAt(i--) ^ 13);
      if(i < 0) break;
      arr[i] = (char)(str.charAt(i--) ^ 40);
    }
    return new String(arr);
  }
}
