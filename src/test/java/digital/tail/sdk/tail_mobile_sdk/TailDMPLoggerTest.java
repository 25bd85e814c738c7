package digital.tail.sdk.tail_mobile_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Errors raised inside tasks are stored, then sent in batches with sendLogs(). */
public class TailDMPLoggerTest extends TailTestBase {

    /** Makes the send-all task fail against a server answering 500, which stores its errors. */
    private int storeErrors() {
        status = 500;
        tail.setOptIn(true);
        tail.sendAllData();
        idle();
        received.clear();
        int stored = rows("SELECT * FROM tailtargeterror").size();
        assertTrue("errors stored: " + stored, stored >= 3);
        assertTrue(mainRow().get("errorList").length() > 0);
        return stored;
    }

    @Test
    public void sentLogsAreGoneFromTheErrorTable() {
        storeErrors();
        status = 200;
        tail.sendLogs();
        idle();
        assertFalse(received.isEmpty());
        assertTrue(received.get(0), received.get(0).contains("\"messages\":["));
        assertTrue(received.get(0).contains("\"accountID\":\"local-account\""));
        assertEquals(0, rows("SELECT * FROM tailtargeterror").size());
    }

    @Test
    public void deletingLogsWithoutAContextFailsQuietly() {
        assertNull(new TAsyncDelLog(null).doInBackground("a1b2"));
    }

    @Test
    public void logsStayWhenTheServerFails() {
        int stored = storeErrors();
        tail.sendLogs();
        idle();
        assertFalse(received.isEmpty());
        assertEquals(stored, rows("SELECT * FROM tailtargeterror").size());
    }
}
