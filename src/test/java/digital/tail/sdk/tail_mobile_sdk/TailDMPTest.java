package digital.tail.sdk.tail_mobile_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.Map;

/** One test a job of the facade, then the rules the jobs rest on. */
public class TailDMPTest extends TailTestBase {

    @Test
    public void initializeFillsTheMappingAndSavesTheDevice() {
        assertFalse(tail.deviceMapping.getAdvertisingId().isEmpty());
        assertEquals(app.getPackageName(), tail.deviceMapping.getCurrentApp());
        Map<String, String> main = mainRow();
        assertEquals("local-account", main.get("accountID"));
        assertEquals(app.getPackageName(), main.get("currentApp"));
    }

    @Test
    public void optInAndWifiOnlyAreStoredInTheMainRow() {
        tail.setOptIn(true);
        tail.setSendDataWifiOnly(true);
        idle();
        assertEquals("1", mainRow().get("optin"));
        assertEquals("1", mainRow().get("sendDataWifiOnly"));
        tail.setOptIn(false);
        idle();
        assertEquals("0", mainRow().get("optin"));
    }

    @Test
    public void userHashesAreEncryptedAndSavedByTheCollectJob() {
        tail.setOptIn(true);
        tail.setUserEmail("ana@example.com");
        tail.setUserCPF("12345678900");
        tail.setUserPhone("5511999990000");
        tail.collectData();
        idle();
        Map<String, String> main = mainRow();
        assertEquals(tail.deviceMapping.getUserHashEmail(), main.get("userHashEmail"));
        assertEquals(tail.deviceMapping.getUserHashCPF(), main.get("userHashCPF"));
        assertEquals(tail.deviceMapping.getUserHashTel(), main.get("userHashTel"));
        assertFalse(main.get("userHashEmail").isEmpty());
        assertNotEquals("ana@example.com", main.get("userHashEmail"));
    }

    @Test
    public void tagsGoToTheMainRowAndTheHistory() {
        tail.addOrUpdateTags("sports,music");
        idle();
        assertEquals("sports,music", mainRow().get("tags"));
        assertEquals("sports,music", history().get(0).get("tags"));
        assertEquals("local-account", history().get(0).get("accountID"));
    }

    @Test
    public void collectDataAddsAHistoryRowWhenOptedIn() {
        tail.setOptIn(true);
        tail.collectData();
        idle();
        assertEquals(1, history().size());
        assertEquals("local-account", history().get(0).get("accountID"));
    }

    @Test
    public void sendAllDataPostsAndAppliesTheAnsweredConfig() {
        tail.setOptIn(true);
        answer = "{\"ttl\":\"1\",\"ssid\":\"office\"}";
        tail.sendAllData();
        idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("/mobile?v=3&accountID=local-account&config=1"));
        assertTrue(received.get(0).contains("\"accountID\":\"local-account\""));
        assertEquals("1", mainRow().get("timeToLive"));
        assertEquals("office", mainRow().get("wifiToScan"));
    }

    @Test
    public void eventsAreStoredThenSentAndDeleted() {
        tail.addEvent("page", "home");
        idle();
        assertEquals(1, rows("SELECT * FROM tailtargetevents").size());
        tail.sendEvents();
        idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("home"));
        assertEquals(0, rows("SELECT * FROM tailtargetevents").size());
    }

    @Test
    public void userDataIsReadBack() {
        tail.addOrUpdateTags("news");
        idle();
        assertEquals("news", tail.getUserData().tags);
        assertEquals("news", tail.getUserDataAsMap().get("tags"));
    }

    @Test
    public void clientDataComesFromTheClientEndpoint() {
        answer = "{\"segment\":\"a\"}";
        tail.setClientEndPointURL(url.replace("/mobile", "/client"));
        String data = tail.getClientData();
        assertTrue(data, data.contains("\"segment\":\"a\""));
        assertTrue(received.get(0), received.get(0).startsWith("/client"));
        assertTrue(received.get(0).contains("local-account"));
    }

    // --- rules ---

    @Test
    public void clientDataIsFetchedOnATabletWithoutMobileData() {
        network(true, false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        answer = "{\"segment\":\"b\"}";
        tail.setClientEndPointURL(url);
        assertTrue(tail.getClientData().contains("\"segment\":\"b\""));
    }

    @Test
    public void optedOutNothingIsSentNorCollected() {
        tail.setOptIn(false);
        tail.sendAllData();
        tail.collectData();
        idle();
        assertTrue(received.isEmpty());
        assertTrue(history().isEmpty());
    }

    @Test
    public void wifiOnlyWithoutWifiSendsNothing() {
        tail.setOptIn(true);
        tail.setSendDataWifiOnly(true);
        tail.sendAllData();
        idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void noAccountIdAsksForAReload() {
        ContentValues none = new ContentValues();
        none.put("accountID", "");
        TailDMPDb.getInstance(app).getdatabase().update("tailtargetdata", none, "user_id = 9999", null);
        tail.setOptIn(true);
        tail.collectData();
        idle();
        assertTrue(history().isEmpty());
        assertEquals("local-account", mainRow().get("accountID"));
    }

    @Test
    public void historyKeepsItsCapByDroppingTheOldest() {
        for (int i = 1; i <= 51; i++) {
            ContentValues row = new ContentValues();
            for (String field : TailDMPDb.dbfields) {
                row.put(field, "");
            }
            row.put("user_id", "91553");
            row.put("lastRequest", String.valueOf(i));
            TailDMPDb.getInstance(app).getdatabase().insert("tailtargetdata", null, row);
        }
        tail.setOptIn(true);
        tail.collectData();
        idle();
        assertEquals(51, history().size());
        assertTrue(rows("SELECT * FROM tailtargetdata WHERE user_id = 91553 AND lastRequest = '1'").isEmpty());
    }
}
