/*
 * Checks how JMData.parseJsonObject turns a response body into a Hashtable keyed by its top-level
 * names, and how getTimeMilliSeconds scales times. The tests pin which values come back as models,
 * as lists of models or as plain strings, and what happens when a model fails its check.
 */
package com.synetix.joywok.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;
import java.util.List;

/** The response envelope and the model checks that every screen's parsing rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JMDataTest {

    @Test
    public void envelopeKeysBecomeModelsListsOrRawStrings() {
        // JMToken and errcode come back as strings, with the number 20100 turned into "20100"; the
        // group entry passes too, since the list keeps both users.
        Hashtable<String, Object> kv = JMData.parseJsonObject("{"
                + "\"JMStatus\":{\"code\":0,\"total_num\":2},"
                + "\"JMUsers\":[{\"id\":\"u1\",\"name\":\"Ann\",\"type\":\"jw_n_user\"},{\"id\":\"g1\",\"type\":\"jw_n_group\"}],"
                + "\"JMToken\":\"abc\",\"errcode\":20100}");

        assertEquals(0, ((JMStatus) kv.get("JMStatus")).code);
        List<?> users = (List<?>) kv.get("JMUsers");
        assertEquals(2, users.size());
        assertEquals("Ann", ((JMUser) users.get(0)).name);
        assertEquals("abc", kv.get("JMToken"));
        assertEquals("20100", kv.get("errcode"));
    }

    @Test
    public void invalidJsonGivesAnEmptyMap() {
        assertTrue(JMData.parseJsonObject("not json").isEmpty());
    }

    @Test
    public void singleObjectFailingItsCheckStaysARawString() {
        // A user type and a share value that the checks refuse leave each value as a String rather
        // than a model.
        Hashtable<String, Object> kv = JMData.parseJsonObject("{\"JMUser\":{\"id\":\"x\",\"type\":\"jw_n_robot\"},"
                + "\"JMActiveStream\":{\"id\":\"s\",\"share\":\"secret\"}}");
        assertTrue(kv.get("JMUser") instanceof String);
        assertTrue(kv.get("JMActiveStream") instanceof String);
    }

    @Test
    public void streamItemDropsAllFilesWhenOneIsInvalid() {
        Hashtable<String, Object> kv = JMData.parseJsonObject("{\"JMActiveStream\":{\"id\":\"s\",\"share\":\"public\","
                + "\"files\":[{\"id\":\"f1\",\"file_type\":\"jw_n_doc\"},{\"id\":\"f2\",\"file_type\":\"jw_n_robot\"}]}}");
        // One file of a refused type makes the whole files list null, while the item, whose share
        // is public, still becomes a model.
        assertNull(((JMActiveStream) kv.get("JMActiveStream")).files);
    }

    @Test
    public void secondsAreTurnedIntoMilliseconds() {
        JMData data = new JMData();
        // Given in seconds, 1500000000 becomes 1500000000000; a value already in milliseconds
        // comes back unchanged.
        assertEquals(1500000000000L, data.getTimeMilliSeconds(1500000000L));
        assertEquals(1500000000000L, data.getTimeMilliSeconds(1500000000000L));
    }
}
