/*
 * Tests that a TaskRunner built with 7 and a Session turns one server response into one JSON
 * result handed to the session's callback. Each test builds a fresh responder whose session sends
 * results through an inner TaskRunner into the shared results list and holds a single-thread
 * scheduler. Response bodies are JSON whose data field carries the encrypted payload, Base64
 * encoded. AuthUtil settings are static and shared by all tests, so the key is set before each
 * test and the flags are reset after it.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import auth.AuthUtil;
import auth.ResultCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delivering a server response to the session's callback. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    /**
     * Each is 16 characters; they are joined into AuthUtil.cipherKey and also passed separately to
     * encrypt the test bodies, so both sides use the same key and IV.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    private final List<String> results = new ArrayList<>();
    private ScheduledExecutorService scheduler;

    @Before
    public void setKey() {
        AuthUtil.cipherKey = KEY + IV;
    }

    @After
    public void resetSettings() {
        // Clears the static flags that eachKindOfResponseGivesItsResult sets, so a later test does
        // not inherit them.
        AuthUtil.rawCipher = false;
        AuthUtil.apnName = null;
    }

    private TaskRunner responder() {
        // Clearing here lets one test call deliver several times, with each call expecting exactly
        // one new result.
        results.clear();
        Session session = new Session();
        session.handler = new TaskRunner(7, (ResultCallback) results::add);
        // Kept in a field so a test can check, after delivery, that the responder shut it down.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        session.scheduler = scheduler;
        return new TaskRunner(7, session);
    }

    private static String body(int code, String plainData) throws Exception {
        // Encrypts the plain data with the test key and IV, then wraps it Base64 encoded without
        // line breaks beside code, msg "ok" and seq "7".
        byte[] encrypted = AuthUtil.crypt(KEY.getBytes(), IV.getBytes(), plainData.getBytes(StandardCharsets.UTF_8), 1);
        return new JSONObject().put("code", code).put("msg", "ok").put("seq", "7")
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString();
    }

    private JSONObject deliver(int status, String response) throws Exception {
        responder().onResponse(status, response);
        assertEquals(1, results.size());
        return new JSONObject(results.get(0));
    }

    @Test
    public void deliversTheDecryptedResultOnceAndStopsTheScheduler() throws Exception {
        TaskRunner responder = responder();
        responder.onResponse(1, body(100, "{\"user\":\"ann\"}"));
        // A second response to the same responder must be dropped, so only the "ann" result
        // arrives.
        responder.onResponse(1, body(100, "{\"user\":\"bob\"}"));
        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals(100, result.getInt("resultCode"));
        assertEquals("ann", result.getJSONObject("resultData").getString("user"));
        assertEquals("7", result.getString("seq"));
        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void eachKindOfResponseGivesItsResult() throws Exception {
        AuthUtil.rawCipher = true;
        JSONObject raw = deliver(1, body(100, "{\"n\":1}"));
        assertEquals(100, raw.getInt("resultCode"));
        assertEquals(1, raw.getJSONObject("resultData").getInt("n"));

        // Decrypted text that is not JSON gives 410002 and comes back unchanged as resultData.
        JSONObject badContent = deliver(1, body(100, "user=ann"));
        assertEquals(410002, badContent.getInt("resultCode"));
        assertEquals("user=ann", badContent.getString("resultData"));

        // A code other than 100 builds resultMsg from code and msg, so code 5 with msg "ok" gives
        // "code:5msg:ok".
        JSONObject failed = deliver(1, body(5, "x"));
        assertEquals(410002, failed.getInt("resultCode"));
        assertEquals("code:5msg:ok", failed.getString("resultMsg"));

        AuthUtil.apnName = "cmnet";
        assertEquals("code:-2msg:okapn is cmnet", deliver(1, body(-2, "x")).getString("resultMsg"));

        // A body that is not JSON at all is returned unchanged as resultData.
        JSONObject notJson = deliver(1, "<html>");
        assertEquals(410002, notJson.getInt("resultCode"));
        assertEquals("<html>", notJson.getString("resultData"));

        // Any status other than 1 puts the response text in resultMsg.
        JSONObject otherStatus = deliver(0, "timeout");
        assertEquals(410002, otherStatus.getInt("resultCode"));
        assertEquals("timeout", otherStatus.getString("resultMsg"));
    }
}
