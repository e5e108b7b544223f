/*
 * Checks GoogleAgeManager through the IUnityAgeData callback. testMode 0 asks the live service,
 * which fails on the test device; the other modes return canned entries that initFakeResult builds
 * for a country code. Every request must answer exactly once before getAgeData returns, with a
 * status, a lower age and a JSON string.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branozo.onesdk.GoogleAgeManager;
import com.branozo.onesdk.IUnityAgeData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Age signals as Unity asks for them, live and from the fake list. */
@RunWith(RobolectricTestRunner.class)
public class AgeSignalsTest {
    /**
     * Each callback is stored as status, ageLower and json, in that order, so assertions read them
     * by position.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final IUnityAgeData unity = (status, ageLower, json) -> calls.add(new Object[] {status, ageLower, json});
    private GoogleAgeManager ages;

    @Before
    public void started() {
        Hosts.start();
        // Fetched after Hosts.start cleared the singleton, so no fake list carries over from
        // another test.
        ages = GoogleAgeManager.getInstance();
    }

    private JSONObject answer(int testMode, int status, int ageLower) throws Exception {
        calls.clear();
        // No looper is idled here, so the answer has to arrive synchronously for the size check to
        // pass.
        ages.getAgeData(unity, testMode);
        assertEquals(1, calls.size());
        assertEquals(status, calls.get(0)[0]);
        assertEquals(ageLower, calls.get(0)[1]);
        return new JSONObject((String) calls.get(0)[2]);
    }

    @Test
    public void liveCheckFailsOnThisDevice() {
        ages.getAgeData(unity, 0);
        assertEquals(1, calls.size());
        assertEquals(-1, calls.get(0)[0]);
        assertEquals(-1, calls.get(0)[1]);
        assertTrue(((String) calls.get(0)[2]).contains("not available"));
    }

    @Test
    public void brazilFakeIsDeclared() throws Exception {
        ages.initFakeResult("BR");
        JSONObject json = answer(2, 1, 0);
        assertEquals(5, json.getInt("userStatus"));
        assertEquals("DECLARED", json.getString("statusName"));
        assertEquals(12, json.getInt("ageUpper"));
    }

    @Test
    public void otherCountryFakesWrapRound() throws Exception {
        ages.initFakeResult("us");
        // For a non-Brazil list, mode 1 gives status 0, ageLower -2 and userStatus -1 (IS_NULL),
        // mode 8 an UNKNOWN entry with status 1, and mode 4 a SUPERVISED entry with ageLower 0.
        JSONObject json = answer(1, 0, -2);
        assertEquals(-1, json.getInt("userStatus"));
        assertEquals("IS_NULL", json.getString("statusName"));
        assertEquals("UNKNOWN", answer(8, 1, -2).getString("statusName"));

        JSONObject supervised = answer(4, 1, 0);
        assertEquals("SUPERVISED", supervised.getString("statusName"));
        assertEquals("fake_install_id1", supervised.getString("installId"));
        assertTrue(supervised.has("mostRecentApprovalDate"));
    }
}
