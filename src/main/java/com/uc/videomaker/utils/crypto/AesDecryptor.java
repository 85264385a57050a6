/*
 * Decrypts Base64 text made by AesEncryptor.encrypt, using the same cipher mode, key and IV, and
 * returns the original string, or null when decoding or decryption throws.
 */
package com.uc.videomaker.utils.crypto;

import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    // For Decrypt
    public static String decrypt(String encrypted) {
        try {
            byte[] data=Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher=Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keyspec=new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            IvParameterSpec ivspec=new IvParameterSpec("YOUR_AES_KEY_16B".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            data=cipher.doFinal(data);
            int length = data.length;
            // The scan stops at the first zero byte, which drops the zero fill added on
            // encryption, and a zero byte inside the text would end the result there too.
            int i = 0;
            // 去掉末尾补的零
            for (i = 0; i < length; i++) {
                if (data[i] == 0) {
                    break;
                }
            }
            // The bytes are decoded with the platform default charset.
            return new String(data, 0, i);
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

}
