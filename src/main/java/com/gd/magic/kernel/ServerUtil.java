package com.gd.magic.kernel;

import com.gd.magic.MagicException;

import java.security.MessageDigest;

/**
 * The token of the control port: the hex MD5 digest of the line's first field.
 */
public class ServerUtil {

    public static String calcToken(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new MagicException(e);
        }
    }
}
