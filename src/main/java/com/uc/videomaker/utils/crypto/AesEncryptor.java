/*
 * Encrypts a string with AES in CBC mode and returns the ciphertext as Base64 text, which
 * AesDecryptor.decrypt turns back into the string. The cipher adds no padding of its own, so the
 * input is zero-filled up to a whole number of blocks first. Any exception gives an empty string.
 */
package com.uc.videomaker.utils.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/***
 * AES加密工具类
 */
public class AesEncryptor {
    // For Encrypt
    public static String encrypt(String text) {
        try {
            Cipher cipher=Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize=cipher.getBlockSize();
            byte[] dataBytes=text.getBytes();
            int plaintextLength=dataBytes.length;
            // 补零至块大小的整数倍
            if (plaintextLength%blockSize!=0) {
                // AES blocks are 16 bytes, so 20 bytes grow by 16 - 4 = 12 to 32, while 16 bytes
                // stay 16. The tail of the new array is already zero.
                plaintextLength=plaintextLength+(blockSize-(plaintextLength%blockSize));
            }
            byte[] plaintext=new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            SecretKeySpec keyspec=new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            IvParameterSpec ivspec=new IvParameterSpec("YOUR_AES_KEY_16B".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted=cipher.doFinal(plaintext);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }
        catch (Exception e) {
            return "";
        }
    }

}
