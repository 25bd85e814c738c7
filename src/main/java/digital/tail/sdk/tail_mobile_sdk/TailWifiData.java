package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's last Wi-Fi scan, each column as one comma-separated string in scan order.
 */
@Keep
class TailWifiData {

    public String wifiToScan = "";
    private final List<String> ssid = new ArrayList<>();
    private final List<String> bssid = new ArrayList<>();
    private final List<String> capabilities = new ArrayList<>();
    private final List<String> levels = new ArrayList<>();
    private final List<String> frequency = new ArrayList<>();

    TailWifiData(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            for (ScanResult result : wifi.getScanResults()) {
                ssid.add(result.SSID);
                bssid.add(result.BSSID);
                capabilities.add(result.capabilities);
                levels.add(result.level + "");
                frequency.add(result.frequency + "");
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, "TailWifiData".hashCode(), context);
        }
    }

    public String getSSID() {
        return TextUtils.join(",", ssid);
    }

    public String getBSSID() {
        return TextUtils.join(",", bssid);
    }

    public String getCapabilities() {
        return TextUtils.join(",", capabilities);
    }

    public String getLevels() {
        return TextUtils.join(",", levels);
    }

    public String getFrequency() {
        return TextUtils.join(",", frequency);
    }
}
