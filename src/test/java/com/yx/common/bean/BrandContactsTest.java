/*
 * Robolectric tests of BrandContacts parsing. isValid needs result 0 and a data object that
 * parses. sameDataAs compares only avatar, name and phones in order, ignoring result.
 */
package com.yx.common.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandContactsTest {
    /**
     * Example: card(0, null) parses {"result":0,"msg":"m"}, with the data key omitted.
     */
    private static BrandContacts card(int result, String data) {
        return BrandContacts.parse("{\"result\":" + result + ",\"msg\":\"m\"" + (data == null ? "" : ",\"data\":" + data) + "}");
    }

    /**
     * A null avatar omits the avatarUri key rather than writing an empty value.
     */
    private static String data(String avatar, String name, String phones) {
        return "{" + (avatar == null ? "" : "\"avatarUri\":\"" + avatar + "\",") + "\"bizname\":\"" + name
                + "\",\"phones\":" + phones + "}";
    }

    @Test
    public void validNeedsResultZeroAndParsedData() {
        String good = data("a", "Shop", "[\"1\",\"2\"]");
        assertEquals("true true", card(0, good).isValid() + " " + card(0, good).hasData());
        // With result 1 the data is still read, but the card is not valid.
        assertEquals("false true", card(1, good).isValid() + " " + card(1, good).hasData());
        assertEquals("false false", card(0, null).isValid() + " " + card(0, null).hasData());
        // Phones given as a string instead of an array make the data fail to parse.
        assertEquals(false, card(0, data("a", "Shop", "\"1\"")).isValid());
        // parse returns an object even for empty text, and that object is invalid.
        assertEquals(false, BrandContacts.parse("").isValid());
    }

    @Test
    public void sameDataAsComparesAvatarNameAndOrderedPhones() {
        BrandContacts one = card(0, data("a", "Shop", "[\"1\",\"2\"]"));
        // Different result values still compare equal when the data matches.
        assertEquals(true, one.sameDataAs(card(1, data("a", "Shop", "[\"1\",\"2\"]"))));
        // The same phones in another order do not match.
        assertEquals(false, one.sameDataAs(card(0, data("a", "Shop", "[\"2\",\"1\"]"))));
        assertEquals(false, one.sameDataAs(card(0, data("a", "Shop B", "[\"1\",\"2\"]"))));
        assertEquals(false, one.sameDataAs(card(0, data("b", "Shop", "[\"1\",\"2\"]"))));
        assertEquals(false, one.sameDataAs(card(0, null)));
        assertEquals(false, card(0, null).sameDataAs(one));
        BrandContacts noAvatar = card(0, data(null, "Shop", "[\"1\"]"));
        // Two cards that both lack an avatar still compare unequal.
        assertEquals(false, noAvatar.sameDataAs(card(0, data(null, "Shop", "[\"1\"]"))));
    }
}
