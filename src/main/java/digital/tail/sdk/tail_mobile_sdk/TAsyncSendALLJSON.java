/*
 * Runs in the background to read the stored user row (user_id 9999) from the local SQLite table
 * tailtargetdata, complete and trim its values, and POST them as one JSON object to the configured
 * endpoint. doInBackground opens a transaction on the database it keeps in the db field, builds
 * the payload, reads the wifi-only and opt-in flags from that same row, and then uses
 * checkConnection to decide whether to send. After a send that throws nothing, it writes
 * lastRequest and clears errorList inside the open transaction. Both branches then mark the
 * transaction successful and end it. The returned map carries the server body under "result" and
 * sets "reloadDevicemap" to "YES" when the row has no accountID; callers set sendtag and tagToSend
 * before executing.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keep tells shrinking tools not to remove or rename this class.
 */
@Keep
class TAsyncSendALLJSON extends AsyncTask<Object, Void, Map> {

    protected static final String TAG = "TAIL-SDK";
    /**
     * doInBackground resets this to "" as its first step, so the initial "Empty" is only seen
     * before the task runs.
     */
    public String response = "Empty";
    /**
     * Passed to TailDMPLogger with every logged exception so that entries from this class can be
     * told apart.
     */
    private int classNameHash = "TAsyncSendALLJSON".hashCode();
    /**
     * The constructors replace this with the mapping's URL; the literal is also the value they
     * compare against to detect sandbox mode.
     */
    private  String TAIL_API_ENDPOINT = "https://collector.example/mobile";
    /**
     * When true, the request adds config=1 and a timestamp, and a non-empty server body may be
     * kept as the result. Only the three-argument constructor sets it; the other leaves it false.
     */
    private boolean updateSDK = false;
    /**
     * Holds the application context, not the caller's context, so a running task does not keep an
     * Activity reachable.
     */
    private final WeakReference<Context> context;
    private TailDMPDeviceMapping deviceMap;
    /**
     * Overwritten from the row's sendDataWifiOnly column in doInBackground before checkConnection
     * reads it.
     */
    private boolean sendOnWIFIOnly = false;
    /**
     * When false, the payload's "tags" value is an empty string; when true, tagToSend is sent
     * instead.
     */
    public boolean sendtag=false;
    public String tagToSend = "";

    /**
     * Constructor
     * TAsyncSendALLJSON
     */
    public TAsyncSendALLJSON(Context context, TailDMPDeviceMapping deviceMapping, boolean updateSDK) {
        this.context    = new WeakReference<>(context.getApplicationContext());
        this.deviceMap  = deviceMapping;
        this.updateSDK  = updateSDK;
        // Any endpoint other than the default literal logs the sandbox warning.
        TAIL_API_ENDPOINT = this.deviceMap.getEndPointURL();
        if (!TAIL_API_ENDPOINT.equals("https://collector.example/mobile")) {
            Log.e(TAG,"Warning!!! Sandbox Mode Enabled. Don't forget to disable sandbox mode before you publish the app on Google Play Store.");
        }
    }

    /**
     * Same as the three-argument constructor, except that updateSDK keeps its default of false.
     */
    public TAsyncSendALLJSON(Context context, TailDMPDeviceMapping deviceMapping) {
        this.context    = new WeakReference<>(context.getApplicationContext());
        this.deviceMap  = deviceMapping;
        TAIL_API_ENDPOINT = this.deviceMap.getEndPointURL();
        if (!TAIL_API_ENDPOINT.equals("https://collector.example/mobile")) {
            Log.e(TAG,"Warning!!! Sandbox Mode Enabled. Don't forget to disable sandbox mode before you publish the app on Google Play Store.");
        }
    }
    /**
     * checkConnection
     * Method used to check if we have connection
     */
    private boolean checkConnection(){

        boolean ckConnection = false;

        try {

            // The result depends on sendOnWIFIOnly, so this must run after doInBackground has
            // loaded that flag from the row.
            ConnectivityManager connManager = (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean mobileConnected = false;


            // mobileInfo may be null on devices without a mobile network; mobileConnected then
            // stays false.
            if (mobileInfo != null) {
                mobileConnected = (mobileInfo.getState() == NetworkInfo.State.CONNECTED);
            }

            boolean hasWifi = mWifi.isConnected();


            // With wifi-only set, only a connected wifi network counts. Otherwise wifi or a
            // CONNECTED mobile network is enough.
            if (sendOnWIFIOnly){
                if (hasWifi) {
                    ckConnection = true;
                } else {
                    ckConnection = false;
                }

            } else {
                if (hasWifi) {
                    ckConnection = true;
                } else {
                    ckConnection = mobileConnected;
                }
            }

        } catch (Exception e) {
            TailDMPLogger.setMessage(e,classNameHash,context.get());
        } catch (OutOfMemoryError e) {
            Log.e(TAG,e.getMessage());
        }
        return ckConnection;
    }

    /**
     * Returns true once the given time has passed.
     */
    private boolean ttlExpired(long time) {
        // Both values are epoch milliseconds. For example, a time of 0 (the default savedTTL) is
        // always in the past, so this returns true.
        long now = (new Date()).getTime();
        if (now > time) {
            // Time has passed
            return true;
        } else {
            return false;
        }
    }
    /**
     * generateHashDiff
     * Builds a map with an empty value for every database field.
     * @return Map
     */
    private Map generateHashDiff() {

        // Each name in TailDMPDb.dbfields becomes a key mapped to ""; a repeated name collapses
        // into a single key.
        HashMap<String, String> mp = new HashMap<>();

        try {
            for (int i = 0; i < TailDMPDb.dbfields.size(); i++) {
                mp.put(TailDMPDb.dbfields.get(i), "");
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e,classNameHash,context.get());
        }
        return mp;
    }


    /**
     * Parsed from the row's timeToLive column. It stays 0 if parsing fails, which makes ttlExpired
     * return true.
     */
    private long savedTTL   = 0;

    /**
     * isNotEmpty
     * This method is used to check values
     */
    private boolean isNotEmpty(String str){
        // str must not be null, since isEmpty is called on it directly.
        if (str.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Assigned in doInBackground. hasDB guards the final transaction handling in case getdatabase
     * threw before any assignment.
     */
    private SQLiteDatabase  db          = null;
    private boolean hasDB() {
        boolean hasit = false;

        if (db != null){
            hasit = true;
        }
        return hasit;
    }


    @Override
    protected Map doInBackground(Object... params) {

        response             = "";
        TailDMPDb dbHelper   = TailDMPDb.getInstance(context.get());
        Map<String, String>  alluserData = new HashMap<>();
        Cursor cursor2 = null;
        int countUser = 0;
        boolean isoptin = false;
        Map dt2send = null;
        boolean tryReloadDeviceMap = false;

        try {

            db  = dbHelper.getdatabase();
            // The transaction stays open across the network call and is ended only near the end of
            // this method, so the lastRequest update is part of it.
            db.beginTransaction();
            // Selecting USER_ID
            String queryUsr = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";

            cursor2 = db.rawQuery(queryUsr,null);

            countUser = cursor2.getCount();

            // If no row exists, the map stays empty. The get("latitude").isEmpty() call below then
            // throws, the outer catch logs it, and dt2send stays null, so nothing is sent.
            if (countUser > 0) {

                cursor2.moveToFirst();

                // Reads each column listed in dbfields, by name, as a string keyed by the same
                // name.
                for (int i = 0; i < TailDMPDb.dbfields.size(); i++) {
                    alluserData.put(TailDMPDb.dbfields.get(i),
                            cursor2.getString(cursor2.getColumnIndex(TailDMPDb.dbfields.get(i))));
                }

                //Close cursor
                if (cursor2!=null) {
                    if (!cursor2.isClosed()){
                        cursor2.close();
                    }
                }
            }


            // A coordinate is filled from deviceMap only when the stored value is empty; a null
            // from deviceMap is stored as "".
            if (alluserData.get("latitude").isEmpty()) {
                if (deviceMap.getLatitude() == null) {
                    alluserData.put("latitude", "");
                } else {
                    alluserData.put("latitude", deviceMap.getLatitude() + "");
                }
            }
            if (alluserData.get("longitude").isEmpty()) {
                if (deviceMap.getLongitude() == null) {
                    alluserData.put("longitude", "");
                } else {
                    alluserData.put("longitude", deviceMap.getLongitude() + "");
                }
            }


            // Failure here is logged but not fatal; savedTTL simply keeps its previous value.
            try {
                savedTTL = Long.parseLong(alluserData.get("timeToLive"));
            } catch (NumberFormatException e) {
                TailDMPLogger.setMessage(e,classNameHash,context.get());
            } catch (Exception e) {
                TailDMPLogger.setMessage(e,classNameHash,context.get());
            }


            // Only the exact string "1" counts as opted in. The same rule applies to
            // sendDataWifiOnly below.
            if (alluserData.get("optin").equals("1")) {
                isoptin = true;
            } else {
                isoptin = false;
            }
            if (alluserData.get("sendDataWifiOnly").equals("1")) {
                sendOnWIFIOnly = true;
            } else  {
                sendOnWIFIOnly = false;
            }

            //Remove fields that are not needed to be sent as JSON
            alluserData.remove("userHashCPF");
            alluserData.remove("userHashTel");
            alluserData.remove("userHashEmail");
            alluserData.remove("updateCollectJobTime");
            alluserData.remove("updateSendJobTime");
            alluserData.remove("user_id");
            alluserData.remove("optin");
            alluserData.remove("sendDataWifiOnly");
            alluserData.remove("beaconEnabled");
            alluserData.remove("configData");
            alluserData.remove("timeToLive");
            alluserData.remove("wifiToScan");


            // "tags" is always present in the payload, either empty or holding tagToSend.
            if (sendtag== false){
                alluserData.put("tags", "");
            } else {
                alluserData.put("tags", tagToSend);
            }


            // An empty accountID blocks the send and asks the caller to reload the device mapping
            // through the result map.
            if (!alluserData.get("accountID").isEmpty()) {

                dt2send = alluserData;

            }else {
                tryReloadDeviceMap = true;
                Log.e(TAG, "ERROR: We Can't send All Data without AccountID.");
                TailDMPLogger.setMessage(new Exception("Trying to send all data without accountID"),classNameHash,context.get());
            }

        }catch (Exception e) {
            TailDMPLogger.setMessage(e,classNameHash,context.get());
        } finally {
            // Closes the cursor when an exception was thrown before the close inside the
            // row-reading branch.
            if (cursor2 != null && !cursor2.isClosed()) {
                cursor2.close();
            }
        }

        // the JSON String
        String jsonToSend = "";

        HttpURLConnection  urlConnection = null;

        // Sending needs a usable network under the wifi rule, a payload, and at least one entry in
        // it.
        if ((checkConnection()) && (dt2send!=null) && (dt2send.size()>0)) {

            Gson gson = new Gson();
            // Gson turns the string map into a flat JSON object of string values.
            jsonToSend = gson.toJson(dt2send);

            String nextrequest;
            String tmpstring;
            StringBuilder sb = new StringBuilder();
            boolean errorOnServer = false;

            try {

                String urlEndpoint = "";
                // For example, with updateSDK true the URL becomes
                // endpoint?v=3&accountID=ID&config=1&timestamp=1700000000000, using the current
                // time in milliseconds.
                if (updateSDK) {
                    String time     = (new Date().getTime()) + "";
                    urlEndpoint = TAIL_API_ENDPOINT + "?v=3&accountID=" +
                            deviceMap.getAccountID() + "&config=1" +
                            "&timestamp=" +
                            time;
                } else {
                    urlEndpoint = TAIL_API_ENDPOINT + "?v=3&accountID=" +
                            deviceMap.getAccountID();
                }

                URL url = new URL(urlEndpoint);
                Log.i(TAG,"==> Trying to send data to our server... Please, wait for a response");


                // Without opt-in no connection is opened, so urlConnection stays null and the
                // finally block skips the lastRequest update.
                if (isoptin) {

                    urlConnection = (HttpURLConnection) url.openConnection();

                    // 30000 ms bounds the connect phase and each read.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    // getBytes() encodes with the platform default charset.
                    out.write(jsonToSend.getBytes());

                    out.close();


                    // For an error status, getInputStream throws. The catches below then set
                    // errorOnServer, which prevents lastRequest from being recorded.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    // readLine strips line endings, so each line is re-terminated with '\n'.
                    while ((tmpstring = reader.readLine()) != null) {
                        sb.append(tmpstring).append('\n');
                    }

                    if (sb.length() > 0) {

                        // The body becomes the result only when updateSDK is set and the stored
                        // TTL has passed; in every other case the result is "".
                        if ((updateSDK) && (ttlExpired(savedTTL))) {

                            response = sb.toString();

                        } else {

                            response = "";
                        }
                    } else {

                        response = "";
                    }

                    Log.i(TAG,"<== Request sent to server! ");

                    reader.close();
                } else {
                    Log.e(TAG,"To send All data to server the User must  opt in.");
                }

            } catch (FileNotFoundException e) {
                errorOnServer = true;
                TailDMPLogger.setMessage(e,classNameHash,context.get());
                Log.i(TAG,"We can't send data to server, something wrong happened :( ");


            } catch (MalformedURLException e) {

                errorOnServer = true;
                TailDMPLogger.setMessage(e,classNameHash,context.get());
                Log.i(TAG,"We can't send data to server, something wrong happened :( ");

            } catch (IOException e) {
                errorOnServer = true;
                TailDMPLogger.setMessage(e,classNameHash,context.get());
                Log.i(TAG,"We can't send data to server, something wrong happened :( ");

            }catch (Exception e) {
                errorOnServer = true;
                TailDMPLogger.setMessage(e,classNameHash,context.get());
                Log.i(TAG,"We can't send data to server, something wrong happened :( ");

            } catch (OutOfMemoryError e) {
                errorOnServer = true;
                Log.e(TAG,e.getMessage());

            } finally {
                // Runs only when a connection was actually opened, whether or not sending failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();

                    // 21600000 ms is six hours. Only the time of day is formatted, for example
                    // 10:00 now logs 16:00:00:000; the value is used only for this log line.
                    long sixHours = 21600000;
                    long currentTime = (new Date().getTime());
                    Date date = new Date(sixHours + currentTime);
                    DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
                    nextrequest = formatter.format(date);

                    Log.i(TAG,"End of operation, if scheduled, we expect to send ALL data again at: " + nextrequest);


                    // The timestamp and the cleared errorList are written only when no exception
                    // occurred during sending.
                    if (errorOnServer == false) {

                        ContentValues values = new ContentValues();
                        String lastrequest = (new Date().getTime()) + "";


                        values.put("lastRequest", lastrequest);
                        values.put("errorList", "");

                        try {

                            // Targets the single user row; any count other than 1 is only logged.
                            int rows = db.update("tailtargetdata", values, "user_id = 9999", null);

                            if (rows == 1) {
                                Log.i(TAG, "TAsyncSendALLJSON Data Updated");
                            } else {
                                Log.i(TAG, "TAsyncSendALLJSON Data Not Updated");
                            }

                        } catch (Exception e) {
                            TailDMPLogger.setMessage(e,classNameHash,context.get());
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }


            // Marking the transaction successful before ending it commits the lastRequest update
            // made above.
            if (hasDB() && db.isOpen()) {

                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e) {
                    TailDMPLogger.setMessage(e,classNameHash,context.get());
                } catch (OutOfMemoryError e) {
                    Log.e(TAG,e.getMessage());
                }
            }

        } else {

            // Nothing was written on this path, but the transaction opened at the start still has
            // to be ended.
            if (hasDB() && db.isOpen()) {

                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e) {
                    TailDMPLogger.setMessage(e,classNameHash,context.get());
                } catch (OutOfMemoryError e) {
                    Log.e(TAG,e.getMessage());
                }
            } else {
                Log.e(TAG, "Unable to update data, the database is unavailable");
            }

            // The message depends on the wifi-only flag read from the row, or false if the row was
            // never read.
            if (sendOnWIFIOnly) {
                Log.e(TAG, "We can't send All data to server. No Wifi connection available");
            } else {
                Log.e(TAG, "We can't send All data to server. Unavailable service");
            }

            response = "";
        }

        // The caller receives "result", which is the kept server body or "", and
        // "reloadDevicemap", which is "YES" only when accountID was missing.
        Map map = new HashMap();
        map.put("result",response);
        map.put("reloadDevicemap","NO");

        if (tryReloadDeviceMap) {
            map.put("reloadDevicemap","YES");
        }

        return map;
    }
}
