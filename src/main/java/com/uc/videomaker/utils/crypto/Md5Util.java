/*
 * Hashes a string's bytes with MD5 and returns the digest as 32 lowercase hex characters. Any
 * exception, including the one a null argument causes, is printed and turns into a null result.
 */
package com.uc.videomaker.utils.crypto;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    private static MessageDigest digest = null;
    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    public synchronized static String md5(String string)  {
        MessageDigest algorithm;
        try {
            // A fresh MessageDigest on each call means no digest state carries over from one call
            // to the next.
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(string.getBytes());
            byte messageDigest[] = algorithm.digest();
            StringBuilder hexString = new StringBuilder("");
            for (int i=0;i< messageDigest.length;i++) {
                int val = messageDigest[i];
                // Java bytes are signed, so a byte such as -1 is moved to 255 before formatting.
                if(val<0){
                    val+=256;
                }
                // Values under 16 get a leading zero so each byte yields two digits, and 10
                // becomes 0a.
                if(val<16){
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(val));
            }
            return hexString.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }
}
