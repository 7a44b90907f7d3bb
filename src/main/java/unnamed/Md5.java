/*
 * MD5 digest for computeHmac, on the platform's java.security.MessageDigest: reset, feed bytes or
 * strings (as UTF-8) with update, then finish, after which digest holds the 16 bytes and
 * toHexString gives them as lowercase hex.
 */
package unnamed;

import java.security.MessageDigest;

public class Md5 {
    public byte[] digest;
    private MessageDigest md;

    public Md5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        md.reset();
        digest = null;
    }

    public void update(byte[] data) {
        md.update(data);
    }

    public void update(String text) {
        try {
            md.update(text.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void finish() {
        digest = md.digest();
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }
}
