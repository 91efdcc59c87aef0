/*
 * Checks SignUtils signatures against an MD5 of the expected plain string: the values in sorted
 * order followed by the key.
 */
package com.yx.d.sign;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SignUtilsTest {
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops, giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void signQuerySignsTheSortedDecodedValuesAndTheKey() throws Exception {
        // a=1, b=2, c decoded to "x y", and d without a value adds nothing, so the string is
        // "1"+"2"+"x y"+"key"; a full URL and a bare query sign the same.
        String expected = md5("12x ykey");
        assertEquals(expected, SignUtils.signQuery("http://host/p?b=2&a=1&c=x%20y&d", "key"));
        assertEquals(expected, SignUtils.signQuery("b=2&a=1&c=x%20y&d", "key"));
    }

    @Test
    public void signParamsSkipsNullValues() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("a", "b");
        params.put("n", null);
        params.put("c", 3);
        // The null value is skipped and "3" sorts before "b", giving "3bk"; a null map signs to
        // "".
        assertEquals(md5("3bk"), SignUtils.signParams(params, "k"));
        assertEquals("", SignUtils.signParams(null, "k"));
    }
}
