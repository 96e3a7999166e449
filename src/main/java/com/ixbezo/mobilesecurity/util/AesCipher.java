/*
 * Encrypts and decrypts strings with AES in CBC mode, using one static key and IV shared by every
 * instance, and carries the ciphertext as Base64. The cipher uses no padding, so encrypt first
 * pads the UTF-8 text with spaces to a 16-byte multiple, and decrypt trims them off. That trim
 * also removes any leading or trailing whitespace the original text had.
 */
package com.ixbezo.mobilesecurity.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher cipher;
    public static String ivText = "IV_PLACEHOLDER16";
    public static String keyText = "KEYPLACEHOLDER16";
    public static final IvParameterSpec ivSpec = new IvParameterSpec(ivText.getBytes());
    public static final SecretKeySpec keySpec = new SecretKeySpec(keyText.getBytes(), "AES");

    public AesCipher() {
        try {
            // If this lookup fails, cipher stays null and each later encrypt or decrypt call ends
            // in its wrapped exception.
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {

        }
    }

    public String encrypt(String decodeText) throws Exception {
        if (decodeText == null || decodeText.length()==0)
            throw new Exception("Empty string");

        String result = "";
        try {
            // Initialising on each call lets one object alternate between encrypt and decrypt;
            // with the fixed key and IV, equal inputs give equal outputs.
            this.cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] save = cipher.doFinal(padToBlockSize(decodeText).getBytes("UTF-8"));
            // Base64.DEFAULT inserts line breaks into long output.
            result = Base64.encodeToString(save,Base64.DEFAULT);
        }
        catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage()+" {"+decodeText+"}");
        }
        return result;
    }

    public String decrypt(String code) throws Exception {
        if (code == null || code.length()==0)
            throw new Exception("Empty string");

        String result;
        try {
            this.cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = Base64.decode(code, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(encrypted);

            result = new String(decrypted,"UTF-8");
            // trim drops the space padding added by padToBlockSize.
            result = result.trim();
        }
        catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage()+" {"+code+"}");
        }
        return result;
    }

    // Pads with spaces up to the next 16-byte block of the UTF-8 bytes, as the cipher uses no padding
    private static String padToBlockSize(String data) throws UnsupportedEncodingException {
        // Example: 5 bytes gives nPad 11, for 16 bytes in all; an exact multiple such as 16 bytes
        // still adds a full block of 16 spaces, giving 32.
        int nPad = 16 - data.getBytes("UTF-8").length%16;
        int k = 0;
        while (k < nPad) {
            data += " ";
            k++;
        }
        return data;
    }
}
