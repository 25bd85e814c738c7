package digital.tail.sdk.tail_mobile_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Map;

public class TailDMPTest extends TailTestBase {

    @Test
    public void initializeFillsTheMappingAndSavesTheDevice() {
        assertFalse(tail.deviceMapping.getAdvertisingId().isEmpty());
        assertEquals(app.getPackageName(), tail.deviceMapping.getCurrentApp());
        Map<String, String> main = mainRow();
        assertEquals("local-account", main.get("accountID"));
    }
}
