/*
 * Sends one beacon and Wi-Fi report in the background. It reads the stored user row (user_id 9999)
 * from tailtargetdata and takes the opt-in, Wi-Fi-only and target-SSID settings from it. It then
 * builds a JSON map of the remaining stored columns plus the current scan and beacon fields. The
 * map is POSTed only when checkConnection passes, the scanned SSIDs include the stored target
 * SSID, and the user has opted in; a request that completes stamps lastRequest and clears
 * errorList in that same row. The constructor takes the endpoint, account mapping and beacon data
 * from the TailDMP singleton, and keeps the default endpoint and the passed-in beacon data when
 * that lookup throws.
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

import digital.tail.sdk.tail_mobile_sdk.exception.TailDMPException;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Keep
public class TAsyncSendWifiAndBeaconData extends AsyncTask<Object, Void, String>  {

    /**
     * Passed to TailDMPLogger.setMessage with each caught exception, to tag which task logged it.
     */
    private int classNameHash = "TAsyncSendWifiAndBeaconData".hashCode();
    /**
     * Application context held weakly so the task does not keep it alive; get() may return null
     * once it has been collected.
     */
    private final WeakReference<Context> context;
    private TailWifiData wifiData;
    /**
     * Set from the stored sendDataWifiOnly flag in doInBackground before checkConnection reads it.
     */
    private boolean sendOnWIFIOnly = false;
    /**
     * Callers set sendtag and tagToSend before execute; when sendtag is false, the payload's tags
     * field is the empty string.
     */
    public boolean sendtag = false;
    public String tagToSend = "";
    /**
     * Result string; doInBackground clears it at its start, so this initial value is never what it
     * returns.
     */
    public String str = "Empty";
    /**
     * Target SSID loaded from the wifiToScan column; with no user row it keeps its current value
     * (empty by default), and an empty value makes hasCorrectWifi return false.
     */
    public String wifi2Scan = "";
    private boolean didFindCorrectWifi = false;
    /**
     * Default endpoint; the constructor replaces it with the device mapping's URL and logs a
     * warning whenever that URL differs from this one.
     */
    private String TAIL_API_ENDPOINT = "https://t.tailtarget.com/mobile";
    private TailDMPDeviceMapping deviceMapping;

    public TAsyncSendWifiAndBeaconData(Context ctx, TailBeaconData tbdata, TailWifiData twifidata) {
        this.context = new WeakReference<Context>(ctx.getApplicationContext());
        // Fallback values, kept only if the TailDMP lookup below throws; otherwise beaconData is
        // replaced by the device mapping's copy.
        this.beaconData = tbdata;
        this.wifiData = twifidata;

        TailDMP t = null;
        try {
            t = TailDMP.getInstance();
            this.deviceMapping = t.deviceMapping;
            TAIL_API_ENDPOINT = this.deviceMapping.getEndPointURL();
            this.beaconData = this.deviceMapping.getBeaconData();
        } catch (TailDMPException e) {
            Log.i("TAIL-SDK", Log.getStackTraceString(e));
        } catch (Exception ez) {
            Log.i("TAIL-SDK", Log.getStackTraceString(ez));
        }

        if (!TAIL_API_ENDPOINT.equals("https://t.tailtarget.com/mobile")) {
            Log.e("TAIL-SDK", "Warning!!! Sandbox Mode Enabled. Don't forget to disable sandbox mode before you publish the app on Google Play Store.");
        }


    }

    private TailBeaconData beaconData;

    /**
     * Returns true when Wi-Fi is connected, or, unless sendOnWIFIOnly is set, when mobile data is
     * CONNECTED. Any exception, such as a missing Wi-Fi NetworkInfo or a collected context, is
     * logged and leaves the result false, so nothing is sent.
     */
    private boolean checkConnection() {

        boolean hasconnection = false;
        boolean hasMobileData = false;

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null for a network type the device does not support, which
            // leaves hasMobileData false.
            if (null != mobileInfo) {
                hasMobileData = mobileInfo.getState() == NetworkInfo.State.CONNECTED;

            }
            boolean hasWifi = mWifi.isConnected();

            if (sendOnWIFIOnly) {
                if (hasWifi) {
                    hasconnection = true;
                } else {
                    hasconnection = false;
                }
            } else {
                if (hasWifi) {
                    hasconnection = true;
                } else {
                    hasconnection = hasMobileData;
                }
            }

        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context);
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.e("TAIL-SDK",outOfMemoryError.getMessage());
        }


        return hasconnection;
    }

    /**
     * Builds a map that sets every column name in TailDMPDb.dbfields to the empty string.
     */
    private Map generateHashDiff() {
        Map<String, String> mp = new HashMap<>();
        for (int i = 0; i < TailDMPDb.dbfields.size(); i++) {
            mp.put(TailDMPDb.dbfields.get(i), "");
        }

        return mp;
    }

    /**
     * Returns false only for a zero-length string; whitespace counts as content, and a null
     * argument throws NullPointerException.
     */
    private boolean isNotEmpty(String str) {
        if (str.isEmpty()) {
            return false;
        }
        return true;

    }

    /**
     * Compares each entry's trimmed toString with the trimmed wifi2Scan and stops at the first
     * match; a blank wifi2Scan returns false without looking. Example: with entries ["Home", "
     * Office"] and wifi2Scan "Office ", the second entry matches.
     */
    private boolean hasCorrectWifi(List wfs) {
        int len = wfs.size();
        boolean found = false;
        if (!wifi2Scan.trim().isEmpty()) {
            for (int i = 0; i < len; i++) {

                if (wfs.get(i).toString().trim().equals(wifi2Scan.trim())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    @Override
    protected String doInBackground(Object... params) {
        str = "";
        SQLiteDatabase db = null;
        Cursor cursor2 = null;
        try {

            final TailDMPDb dbHelper = TailDMPDb.getInstance(context.get());
            db = dbHelper.getdatabase();
            Map<String, String> alluserData = new HashMap<>();

            // This transaction is ended on both the send branch and the no-send branch below, and
            // rolled back in the finally block if an exception skips both.
            db.beginTransaction();

            // Only the row with user_id 9999 is read; when it is missing, alluserData stays empty
            // and wifi2Scan keeps its current value.
            String queryUsr = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
            cursor2 = db.rawQuery(queryUsr, null);
            int countUser = cursor2.getCount();

            if (countUser > 0) {
                cursor2.moveToFirst();
                // Copies every column listed in TailDMPDb.dbfields, read as text, from the first
                // row into the map.
                for (int i = 0; i < TailDMPDb.dbfields.size(); i++) {
                    alluserData.put(TailDMPDb.dbfields.get(i), cursor2.getString(cursor2.getColumnIndex(TailDMPDb.dbfields.get(i))));
                }

                wifi2Scan = cursor2.getString(cursor2.getColumnIndex("wifiToScan"));

                // Closed here once it has been read; when no row is found, the finally block below
                // closes the cursor instead.
                if (cursor2 != null && !cursor2.isClosed()) {
                    cursor2.close();
                }
            }

            // The SSID field holds names joined by commas, so "Home,Office" becomes ["Home",
            // "Office"]; an empty SSID string gives a one-element list holding "".
            List<String> listOfWifis = new ArrayList<String>(Arrays.asList(this.wifiData.getSSID().split(",")));
            didFindCorrectWifi = hasCorrectWifi(listOfWifis);

            boolean isoptin = false;
            // Flags are stored as the string "1"; any other value, or no user row, means off.
            if("1".equals(alluserData.get("optin"))){
                isoptin = true;
            }else{
                isoptin = false;
            }

            if("1".equals(alluserData.get("sendDataWifiOnly"))){
                sendOnWIFIOnly = true;
            }else{
                sendOnWIFIOnly = false;
            }

            // Drops the identifier hashes, job times, settings and row key, so the JSON body
            // carries only the remaining stored columns plus the scan and beacon fields set below.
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

            // These puts overwrite any stored column of the same name with the current scan and
            // beacon values.
            alluserData.put("beaconID", this.beaconData.getBeaconID());
            alluserData.put("bssid", this.wifiData.getBSSID());
            alluserData.put("ssid", this.wifiData.getSSID());
            alluserData.put("capabilities", this.wifiData.getCapabilities());
            alluserData.put("levels", this.wifiData.getLevels());
            alluserData.put("frequency", this.wifiData.getFrequency());
            alluserData.put("lastRequest", this.beaconData.getBeaconTimestamp());

            if (!sendtag) {
                alluserData.put("tags", "");
            } else {
                alluserData.put("tags", tagToSend);
            }

            Map dt2send = alluserData;
            String jsonToSend = "";
            HttpURLConnection urlConnection = null;


            // checkConnection has to run after sendOnWIFIOnly is set above, because it reads that
            // field.
            if ((checkConnection()) && (dt2send.size() > 0) && didFindCorrectWifi) {
                jsonToSend = new Gson().toJson(dt2send);

                StringBuilder sb = new StringBuilder();
                boolean errorOnServer = false;

                try {

                    // The query string carries v=3 and the device mapping's account ID.
                    final String urlEndpoint = TAIL_API_ENDPOINT + "?v=3&accountID="+ this.deviceMapping.getAccountID();
                    URL url = new URL(urlEndpoint);
                    Log.i("TAIL-SDK","==> Trying to send BEACON data to our server... Please, wait for a response");
                    // Without opt-in no connection is opened, so urlConnection stays null and the
                    // finally block skips the lastRequest update.
                    if (isoptin) {
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Each timeout is 30,000 ms; exceeding one raises a
                        // SocketTimeoutException, an IOException handled below.
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setReadTimeout(30000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);

                        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                        // getBytes() encodes the JSON with the platform default charset.
                        out.write(jsonToSend.getBytes());
                        out.close();
                        // getInputStream waits for the response status and body; the body is
                        // gathered line by line into sb.
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(in));

                        String line;
                        while ((line = r.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                        Log.i("TAIL-SDK","<== Request sent to server! ");
                        r.close();
                    } else {
                        Log.e("TAIL-SDK","To send BEACON data to server the User must  opt in.");
                    }

                } catch (FileNotFoundException e) {
                    // getInputStream throws FileNotFoundException for a 404 or 410 status and
                    // IOException for other error statuses; every catch sets errorOnServer so the
                    // row is not stamped.
                    errorOnServer = true;
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :( ");
                } catch (MalformedURLException e) {
                    errorOnServer = true;
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :( ");
                } catch (IOException ex) {
                    errorOnServer = true;
                    TailDMPLogger.setMessage(ex, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :( ");
                } catch (Exception ez) {
                    errorOnServer = true;
                    TailDMPLogger.setMessage(ez, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :( ");
                } finally {
                    // Runs after both success and failure; the row update can happen only once a
                    // connection was opened.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                        long timeNow = (new Date().getTime());
                        // 21600 s times 1000 is 21,600,000 ms, so dt lies six hours after now and
                        // is formatted as hours, minutes, seconds and milliseconds.
                        long sixHours = 21600L * 1000L;
                        Date dt = new Date(timeNow + sixHours);
                        DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
                        String finalTime = formatter.format(dt);
                        Log.i("TAIL-SDK","==| End of operation, BEACON data Sent");
                        // Stamps the row only when the POST and the response read both finished
                        // without an exception.
                        if (!errorOnServer) {
                            ContentValues values = new ContentValues();
                            // Milliseconds since the epoch, stored as text.
                            String lastrequest = new Date().getTime() + "";

                            values.put("lastRequest", lastrequest);
                            values.put("errorList", "");
                            // This update joins the transaction begun above and is committed with
                            // it just after.
                            int rows = db.update("tailtargetdata", values, "user_id = 9999", null);
                            if (rows == 1) {
                                // Its updated
                                Log.i("TAIL-SDK","TAsyncSendALLJSON Data Updated");
                            } else {
                                // not updated
                                Log.i("TAIL-SDK","TAsyncSendALLJSON Data Not Updated");
                            }
                        }

                    }
                }

                // Committed whether or not the request succeeded; the only write it can hold is
                // the lastRequest update.
                db.setTransactionSuccessful();
                db.endTransaction();

            } else {

                db.setTransactionSuccessful();
                db.endTransaction();

                // The first matching condition picks the message, and sendOnWIFIOnly is checked
                // before the SSID match.
                if(sendOnWIFIOnly){
                    Log.e("TAIL-SDK", "We can't send Beacon data to server. No Wifi connection available");
                }else if(!didFindCorrectWifi){
                    Log.e("TAIL-SDK", "We can't send Beacon data to server. Wifi SSID " + wifi2Scan + " not found");
                }else{
                    Log.e("TAIL-SDK", "We can't send Beacon data to server. No connection available");
                }
                str = "";
            }

        } catch (Exception eb) {
            // Catches failures outside the request block, such as a missing column or a null
            // wifiData or beaconData; the result is only logged.
            TailDMPLogger.setMessage(eb, classNameHash, context);
            Log.i("TAIL-SDK","We can't send data to server, something wrong happened :( ");
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.e("TAIL-SDK",outOfMemoryError.getMessage());
        } finally {
            if (cursor2 != null && !cursor2.isClosed()) {
                cursor2.close();
            }
            // The inTransaction check keeps endTransaction from running again after a branch has
            // already ended the transaction, which would throw IllegalStateException.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }


        // This is the empty string on every path, because str is cleared at the start.
        return str;
    }

    @Override
    protected void onPostExecute(String resultFromAsync) {
        // Does nothing after the background step; the result is not used here.
        super.onPostExecute(resultFromAsync);
    }

}
