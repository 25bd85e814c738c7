package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's SQLite database. tailtargetdata holds the main row (user_id 9999: settings and
 * profile) and the history rows (user_id 91553); tailtargeterror holds the stored errors and
 * tailtargetevents the events waiting to be sent.
 */
@Keep
class TailDMPDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "tail_dmp";
    private static final int DB_VERSION = 1;

    /** The tailtargetdata columns in table order; user_id comes first. */
    static ArrayList<String> dbfields = new ArrayList<>(Arrays.asList(
            "user_id", "apiVersion", "userHash", "userHashCPF", "userHashTel", "userHashEmail",
            "advertisingId", "tags", "latitude", "longitude", "lastLatitude", "lastLongitude",
            "language", "timezone", "os", "device", "manufacturer", "model", "hardware", "brand",
            "product", "apps", "carrierName", "lastRequest", "accountID", "currentApp", "activity",
            "updateCollectJobTime", "updateSendJobTime", "tailSDKVersion", "sendDataWifiOnly",
            "optin", "beaconID", "beaconEnabled", "ssid", "bssid", "capabilities", "levels",
            "frequency", "wifiToScan", "timeToLive", "configData", "errorList"));

    /** Default job intervals in ms: collect every 15 minutes, send every 6 hours. */
    private static final String DEFAULT_COLLECT_JOB_TIME = "900000";
    private static final String DEFAULT_SEND_JOB_TIME = "21600000";

    private static TailDMPDb instance;
    private final Context context;

    private TailDMPDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    static synchronized TailDMPDb getInstance(Context context) {
        if (instance == null) {
            instance = new TailDMPDb(context.getApplicationContext());
        }
        return instance;
    }

    SQLiteDatabase getdatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder columns = new StringBuilder("user_id INTEGER");
        for (int i = 1; i < dbfields.size(); i++) {
            columns.append(", ").append(dbfields.get(i)).append(" TEXT");
        }
        db.execSQL("CREATE TABLE tailtargetdata (" + columns + ");");
        db.execSQL("CREATE TABLE tailtargeterror (error_id INTEGER, cause TEXT, errorHashId TEXT, "
                + "stacktrace TEXT, os TEXT, brand TEXT, currentApp TEXT, tailSDKVersion TEXT, accountID TEXT);");
        db.execSQL("CREATE TABLE tailtargetevents (tagkey TEXT, tagval TEXT, insertTime TEXT, "
                + "advertisingId TEXT, accountID TEXT);");

        ContentValues main = new ContentValues();
        for (String field : dbfields) {
            main.put(field, "");
        }
        main.put("user_id", 9999);
        main.put("apiVersion", Build.VERSION.SDK_INT + "");
        main.put("updateCollectJobTime", DEFAULT_COLLECT_JOB_TIME);
        main.put("updateSendJobTime", DEFAULT_SEND_JOB_TIME);
        db.insertOrThrow("tailtargetdata", null, main);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the detected activity in the main row. */
    void updateActivity(String activity) {
        Map<String, String> data = new HashMap<>();
        data.put("activity", activity);
        new TAsyncUpdateActivity(getdatabase(), context).execute(data);
    }
}
