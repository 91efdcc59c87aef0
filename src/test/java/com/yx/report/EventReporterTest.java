/*
 * Checks EventReporter counters kept in the EVENT_COMMON_REPORT preferences. reportEvents sends
 * them with pv, OS version, SDK version, apiv and app id, and the preferences are emptied once the
 * server accepts the report. Zero counts are not sent, and counts survive a rejected report until
 * the next one.
 */
package com.yx.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.yx.SdkTestSupport;
import com.yx.common.session.PreferencesHelper;
import com.yx.usdk.call.USDKCallManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest extends SdkTestSupport {
    private final EventReporter reporter = EventReporter.getInstance();

    private boolean nothingKept() {
        // Reporting runs asynchronously; empty preferences signal that a report was accepted.
        return PreferencesHelper.getInstance().getAll(app, "EVENT_COMMON_REPORT").isEmpty();
    }

    @Test
    public void countsAreSentWithMetadataAndCleared() throws Exception {
        session.setAppId(app, "app1");
        reporter.increment(app, EventReporter.LOGIN_ACTION);
        reporter.increment(app, EventReporter.LOGIN_ACTION);
        // Two increments and an addCount of 3 give sdk_login 2 and sdk_logout 3.
        reporter.addCount(app, EventReporter.LOGOUT_ACTION, 3);
        reporter.reportEvents(app);
        await(this::nothingKept);
        JSONObject sent = new JSONObject(server.lastEvents);
        assertEquals(USDKCallManager.PV, sent.getInt("pv"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("osv"));
        assertEquals(USDKCallManager.UXIN_CALL_SDK_VERSION, sent.getString("appv"));
        assertEquals("1 app1 2 3", sent.getString("apiv") + " " + sent.getString("appid") + " "
                + server.eventCounts.get("sdk_login") + " " + server.eventCounts.get("sdk_logout"));
    }

    @Test
    public void zeroCountsSendNothingAndAFailedReportKeepsCounts() throws Exception {
        // A zero count does not make reportEvents send anything: only two requests reach
        // /api/events in this test.
        reporter.addCount(app, EventReporter.LOGIN_ACTION, 0);
        reporter.reportEvents(app);
        reporter.increment(app, EventReporter.LOGIN_CS_ACTION);
        // With failEvents set the server rejects the report, and the sdk_login_cs count stays
        // stored for the next report.
        server.failEvents = true;
        reporter.reportEvents(app);
        await(() -> server.requests.contains("/api/events"));
        server.failEvents = false;
        reporter.reportEvents(app);
        await(this::nothingKept);
        assertEquals(2, Collections.frequency(server.requests, "/api/events"));
        // Only sdk_login_cs appears; the zero login count never reached the server.
        assertEquals("{sdk_login_cs=1}", server.eventCounts.toString());
    }
}
