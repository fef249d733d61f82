/*
 * Turns a hex string into bytes and decrypts them with an AES key derived from a password; the key
 * and cipher are made once in the constructor and reused by every decrypt call.
 */
package com.talvenor.util;

import android.os.Build;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {

  private SecretKeySpec key;
  private Cipher cipher;

  /**
   * The key comes from a KeyGenerator fed by a SecureRandom seeded with the password bytes, so
   * decryption succeeds only if this yields the same 128-bit key that encrypted the data. If setup
   * throws, the stack trace is printed and the fields stay null, so later decrypt calls return
   * null.
   */
  public AesDecryptor(String pass) {
    try {
      byte[] keyBytes = pass.getBytes();
      
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      SecureRandom random;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
      } else {
        random = SecureRandom.getInstance("SHA1PRNG");
      }
      random.setSeed(keyBytes);
      keyGenerator.init(128, random);
      
      byte[] encodedKey = keyGenerator.generateKey().getEncoded();
      this.key = new SecretKeySpec(encodedKey, "AES");
      
      this.cipher = Cipher.getInstance("AES");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public final String decrypt(String textData) {
    try {
      // Two hex digits make one byte: "0aff" gives {0x0a, (byte) 0xff}. An odd trailing digit is
      // dropped, and a non-hex pair throws, which ends in null.
      byte[] data = new byte[textData.length() / 2];
      for (int i = 0; i < data.length; i++) {
        data[i] = Integer.valueOf(textData.substring(i * 2, i * 2 + 2), 16).byteValue(); 
      }
      
      // Initialising before each call resets the cipher, so one instance can decrypt repeatedly.
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] input = cipher.doFinal(data);
      
      // The decrypted bytes are decoded with the platform default charset.
      return new String(input);
    } catch (Exception e) {
    }
    
    // Any exception during parsing or decryption ends here, so null means the input could not be
    // decrypted.
    return null;
  }
}
