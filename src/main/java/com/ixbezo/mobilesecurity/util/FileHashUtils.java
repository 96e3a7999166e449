package com.ixbezo.mobilesecurity.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Utils help produce md5, sha1,... file hash
 */
public class FileHashUtils {
    private static byte[] digestFile(String fileName, String algorithm) throws Exception {
        final int BUFFER_SIZE = 1024;
        InputStream is = new FileInputStream(fileName);
        MessageDigest message = null;
        byte[] data = new byte[BUFFER_SIZE];
        int len;
        try {
            message = MessageDigest.getInstance(algorithm);
            do {
                len = is.read(data);
                if (len > 0) {
                    message.update(data, 0, len);
                }
            } while (len != -1);
        } finally {
            is.close();
        }
        return message.digest();
    }


    /**
     * Calculate Hash value of the file, ex: "sha-256" "md5"
     * @param fileName full path of the file
     * @return hash value of the file
     * @throws Exception
     */
    public static String fileHash(String fileName, String algorithm) throws Exception {
        return toHex(digestFile(fileName, algorithm));
    }

    public static String toHex(byte[] data) {
        String result = "";
        for (int i=0; i<data.length; i++) {
            result += Integer.toString( ( data[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
}
