package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device data the tasks read and send. The user hashes are null until set, so the collect
 * task can fall back to the stored ones.
 */
@Keep
public class TailDMPDeviceMapping {

    static final String DEFAULT_ENDPOINT = "https://collector.example/mobile";

    private final Context context;
    private String endPointURL = DEFAULT_ENDPOINT;
    private String accountID = "";
    private String currentApp = "";
    private ArrayList<String> apps = new ArrayList<>();
    private String activity = "";
    private String advertisingId = "";
    private String tags = "";
    private String userHash = "";
    private String userHashEmail = null;
    private String userHashCPF = null;
    private String userHashTel = null;
    private TailBeaconData beaconData = new TailBeaconData("", "");

    public TailDMPDeviceMapping(Context context) {
        this.context = context.getApplicationContext();
    }

    private Location getLastLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /** The last known latitude, or null when the device knows none. */
    public String getLatitude() {
        Location l = getLastLocation();
        return l == null ? null : l.getLatitude() + "";
    }

    public String getLongitude() {
        Location l = getLastLocation();
        return l == null ? null : l.getLongitude() + "";
    }

    public String getLastLatitude() {
        return getLatitude();
    }

    public String getLastLongitude() {
        return getLongitude();
    }

    public String getEndPointURL() {
        return endPointURL;
    }

    /** Points the SDK at another server; any URL but the default is sandbox mode. */
    public void setEndPointURL(String endPointURL) {
        this.endPointURL = endPointURL;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    public void setApps(ArrayList<String> apps) {
        this.apps = apps;
    }

    /** The apps as a JSON array, or "" when there are none. */
    public String getAppsJSONFormated() {
        return apps == null || apps.isEmpty() ? "" : new Gson().toJson(apps);
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getApiVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getTagsJSONFormated() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getOs() {
        return Build.VERSION.RELEASE;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public String getUserHashEmail() {
        return userHashEmail;
    }

    public String getUserHashCPF() {
        return userHashCPF;
    }

    public String getUserHashTel() {
        return userHashTel;
    }

    /** Stores the e-mail encrypted; the CPF and phone setters do the same. */
    public void setUserHashEmail(String email) {
        this.userHashEmail = new TailDMP_Crypto(context).generateEncryptedMessage(email);
    }

    public void setUserHashCPF(String cpf) {
        this.userHashCPF = new TailDMP_Crypto(context).generateEncryptedMessage(cpf);
    }

    public void setUserHashTel(String tel) {
        this.userHashTel = new TailDMP_Crypto(context).generateEncryptedMessage(tel);
    }

    public void setUserHashEmailNotEncrypted(String hash) {
        this.userHashEmail = hash;
    }

    public void setUserHashCPFNotEncrypted(String hash) {
        this.userHashCPF = hash;
    }

    public void setUserHashTelNotEncrypted(String hash) {
        this.userHashTel = hash;
    }

    TailBeaconData getBeaconData() {
        return beaconData;
    }

    void setBeaconData(TailBeaconData beaconData) {
        this.beaconData = beaconData;
    }
}
