/*
 * String encoding helpers: Base64 wrapping, conversion of Arabic-Indic and Persian digits to
 * ASCII, and AES encryption whose output is made URL-friendly. encryptString maps bytes to chars,
 * Base64-encodes them and swaps +, / and = for ., _ and -. decryptString undoes these steps in
 * reverse order. Both return "0" when anything fails.
 */
package com.drariren.nojavan.Tools;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Coding {
    /**
     * These bytes are used directly as the AES key, so their length must be 16, 24 or 32 or cipher
     * init fails and both methods return "0".
     */
    private static String email1 = "AES_KEY_PLACEHOLDER_0000";
    public static String getCoded(String text) {
        // getBytes and new String use the platform default charset in both directions.
        byte[] data = text.getBytes();
        byte[] base64 = Base64.encodeBase64(data);
        return new String(base64);
    }
    public static String DecodeV(String text) {
        byte[] data = text.getBytes();
        byte[] base64 = Base64.decodeBase64(data);
        return new String(base64);
    }

    public static String persianToDecimal(String str) {
        char[] chars = new char[str.length()];
        for (int i=0; i<str.length(); i++) {

            // Example: U+06F5 (1781) minus 1728 gives 53, the ASCII digit '5', and U+0665 (1637)
            // minus 1584 gives the same. Every other character passes through unchanged, so the
            // length is kept.
            char ch = str.charAt(i);
            //1632 - 1641
            //1776 - 1785

            if (ch >= 1632 && ch <= 1641)
                ch -= 1584;
            else if (ch >= 1776 && ch <= 1785)
                ch -= 1728;
            chars[i] = ch;

        }
        return new String(chars);
    }
    public static String encryptString(String st_Data) {
        SecretKeySpec skeySpec = new SecretKeySpec(email1.getBytes(), "AES");
        try {
            /*
             * Encrypt the message.
             */
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(st_Data.getBytes());
            String ST = "";

            for (byte Be :
                    encrypted) {
                // Each byte is widened to a char with sign extension, and decryptString narrows
                // each char back with (byte), so the pair recovers the original bytes.
                ST = ST + (char) Be;
            }
            ST=Coding.getCoded(ST);
            // Example: "ab+/=" becomes "ab._-", avoiding characters that have meaning in URLs.
            ST = ST.replace('+', '.').replace('/', '_').replace('=', '-');
            return (ST);
        } catch (Exception ignored) {

        }
        return "0";
    }

    public static String decryptString(String st_Data) {
        st_Data = st_Data.replace('.', '+').replace('_', '/').replace('-', '=');
        st_Data=Coding.DecodeV(st_Data);
        byte[] bys = new byte[st_Data.length()];
        int j;
        for (j = 0; j < st_Data.length(); j++) {
            bys[j] = (byte) st_Data.charAt(j);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(email1.getBytes(), "AES"));
            String ST = new String(cipher.doFinal(bys));
            // An empty plaintext is treated as a failure, so "0" comes back for it as well as for
            // any decryption error.
            if (!ST.isEmpty()) return ST;
        } catch (Exception ignored) {
        }
        return ("0");
    }
}
