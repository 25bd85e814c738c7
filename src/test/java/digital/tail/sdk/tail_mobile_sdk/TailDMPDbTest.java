package digital.tail.sdk.tail_mobile_sdk;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class TailDMPDbTest extends TailTestBase {

    @Test
    public void firstOpenHoldsTheMainRowAndTheThreeTables() {
        List<Map<String, String>> tables = rows("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('tailtargetdata', 'tailtargeterror', 'tailtargetevents')");
        assertEquals(3, tables.size());
        assertEquals(1, rows("SELECT * FROM tailtargetdata WHERE user_id = 9999").size());
        assertEquals("user_id", TailDMPDb.dbfields.get(0));
    }

    @Test
    public void aTagTaskInsertsAHistoryRow() {
        new TAsyncAddOrUpdateTag(TailDMPDb.getInstance(app).getdatabase(), app).execute("cars");
        idle();
        assertEquals("91553", history().get(0).get("user_id"));
        assertEquals("cars", history().get(0).get("tags"));
    }

    @Test
    public void anActivityUpdateLandsInTheMainRow() {
        TailDMPDb.getInstance(app).updateActivity("walking");
        idle();
        assertEquals("walking", mainRow().get("activity"));
    }
}
