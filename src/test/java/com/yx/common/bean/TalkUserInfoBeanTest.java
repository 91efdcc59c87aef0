/*
 * Robolectric tests that TalkUserInfoBean.parse reads msg, result and data in that order and stops
 * at the first missing key. Fields read before that key are kept; null or non-JSON text yields
 * null.
 */
package com.yx.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkUserInfoBeanTest {
    private static String read(String json) {
        TalkUserInfoBean bean = TalkUserInfoBean.parse(json);
        return bean.msg + " " + bean.result + " " + (bean.data == null ? null : bean.data.showText + " " + bean.data.avatarUrl);
    }

    @Test
    public void parseStopsAtAMissingKeyKeepingWhatWasRead() {
        assertEquals("m 0 <b>Hi</b> u", read("{\"msg\":\"m\",\"result\":0,\"data\":{\"avatarUrl\":\"u\",\"showText\":\"<b>Hi</b>\"}}"));
        // data lacks showText, so data is null while msg and result survive.
        assertEquals("m 2 null", read("{\"msg\":\"m\",\"result\":2,\"data\":{\"avatarUrl\":\"u\"}}"));
        assertEquals("m 1 null", read("{\"msg\":\"m\",\"result\":1}"));
        // msg is missing first, so nothing is read: msg is null and result keeps -1, even though
        // result and data are present.
        assertEquals("null -1 null", read("{\"result\":3,\"data\":{\"avatarUrl\":\"u\",\"showText\":\"t\"}}"));
        assertNull(TalkUserInfoBean.parse("not json"));
        assertNull(TalkUserInfoBean.parse(null));
    }
}
