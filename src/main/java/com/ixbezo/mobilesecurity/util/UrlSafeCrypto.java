/*
 * Makes AesCipher output fit URLs and form fields by swapping the Base64 characters + and / for -
 * and _, and reverses the swap before decrypting.
 */
package com.ixbezo.mobilesecurity.util;

import java.io.UnsupportedEncodingException;

public class UrlSafeCrypto {
    public static String encode(String decodeText) throws Exception, UnsupportedEncodingException {
        // A new AesCipher per call means threads never share one Cipher object.
        AesCipher cipher = new AesCipher();
        String result = cipher.encrypt(decodeText);
        result = result.replace('+','-');
        result = result.replace('/','_');
        return result;
    }

    public static String decode(String crypt) throws Exception {
        AesCipher cipher = new AesCipher();
        crypt = crypt.replace('-','+');
        crypt = crypt.replace('_','/');
        String result = cipher.decrypt(crypt);
        return result;
    }
}
