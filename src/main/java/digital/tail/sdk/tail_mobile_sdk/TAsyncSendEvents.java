/*
 * Runs in the background to send queued analytics events to a remote HTTP endpoint and remove from
 * local SQLite storage the events that were sent. doInBackground first checks memory and
 * connectivity, then reads the stored user row, the distinct tag keys and up to 400 event rows. It
 * groups the events into batches of 200 maps from tag key to values and hands each batch to
 * sendRequest, which repeats the memory and connection checks, posts the batch as JSON and, only
 * when that post succeeds, calls delItens to delete the rows it covered. The errorOnSend field is
 * shared by every batch, so one failed batch still changes the string the task returns.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.app.ActivityManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
class TAsyncSendEvents extends AsyncTask<Object, Void, String> {

    /**
     * Passed to TailDMPLogger with each reported exception, so logged errors can be attributed to
     * this task.
     */
    private int classNameHash = ("TAsyncSendEvents").hashCode();

    protected static final String TAG = "TAIL-SDK";

    /**
     * Caps the rows read in one run; with 200 items per request, a run makes at most two POSTs,
     * and any further rows wait for a later run.
     */
    protected static final int MAX_LIMIT_EVENTS = 400;

    protected static final int MAX_ITENS_PER_REQ = 200;

    public String str = "Empty";

    private String TAIL_API_ENDPOINT = "https://events.example/mobile";

    /**
     * Holds the application context weakly; every use goes through get(), which returns null once
     * the context has been collected.
     */
    private final WeakReference<Context> context;

    private TailDMPDeviceMapping deviceMap;

    private TailDMPDb dbHelper = null;

    private SQLiteDatabase db = null;

    /**
     * When true, checkConnection accepts only a connected Wi-Fi network; otherwise Wi-Fi or mobile
     * data is enough.
     */
    private boolean sendOnWIFIOnly = false;

    /**
     * These three fields start empty and are filled from the stored user row in doInBackground; an
     * empty accountID there stops all sending.
     */
    private String _accountID = "";

    private String _advertID = "";

    private String _timezone = "";

    /**
     * Any exception during setup is swallowed, so db can stay null; doInBackground's first query
     * then throws, and the task reports "Unable to send events".
     */
    public TAsyncSendEvents(Context ctx, final TailDMPDeviceMapping device) {
        this.context = new WeakReference<>(ctx.getApplicationContext());
        try {
            this.dbHelper = TailDMPDb.getInstance(this.context.get());
            this.deviceMap = device;
            this.db = this.dbHelper.getdatabase();
            this.TAIL_API_ENDPOINT = this.deviceMap.getEndPointURL();
            // Any endpoint other than the default one only logs a warning; the configured URL is
            // still used.
            if(!this.TAIL_API_ENDPOINT.equals("https://events.example/mobile")){
                Log.e(TAG, "Warning!!! Sandbox Mode Enabled. Don't forget to disable sandbox mode before you publish the app on Google Play Store.");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports false when the memory query fails, so a failed check never blocks sending on its
     * own.
     */
    private boolean isMemoryLow() {
        boolean hasmemo = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.get().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            hasmemo = memoryInfo.lowMemory;
            Log.d(TAG, "The memory is low?: "+ (hasmemo ? "true" : "false"));
        } catch (Exception e) {
            Log.i(TAG, "Can't get memory available");
        }
        return hasmemo;
    }

    /**
     * Any exception, including a null Wi-Fi NetworkInfo, is reported and leaves the result false.
     * Example: Wi-Fi off and mobile connected gives true when sendOnWIFIOnly is false, and false
     * when it is true.
     */
    private boolean checkConnection(){
        boolean ckConnect = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean mobileConnected = (mobileInfo != null) && (mobileInfo.getState() == NetworkInfo.State.CONNECTED);
            boolean hasWifi = mWifi.isConnected();

            if (this.sendOnWIFIOnly) {
                if (hasWifi) {
                    ckConnect = true;
                } else {
                    ckConnect = false;
                }
            }else{
                if (hasWifi || mobileConnected) {
                    ckConnect = true;
                } else {
                    ckConnect = false;
                }
            }
        }catch (Exception e){
            TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
        }
        return ckConnect;
    }

    /**
     * Read at the end of doInBackground to choose its return string; it is shared by all batches
     * of one run.
     */
    private boolean errorOnSend = false;
    /**
     * Posts one batch and decides the fate of its rows: on success the insertTime values in
     * itens2del are deleted from the table, on failure the list is only cleared and the rows stay
     * stored for a later run.
     */
    private void sendRequest(TailEventData dtSend, List<String> itens2del) {
        // Both checks run again for every batch, so a later batch can be skipped after an earlier
        // one went out. Once a batch fails, errorOnSend stays set for the rest of the run.
        if (isMemoryLow()) {
            errorOnSend = true;
        } else {
            if (!checkConnection()) {
                errorOnSend = true;
            } else {
                // The earlier failure is saved and errorOnSend is reset, so only this batch's own
                // outcome decides whether its rows are deleted; the finally block then merges the
                // saved value back in.
                boolean failedBefore = errorOnSend;
                HttpURLConnection urlConnection = null;
                try {
                    errorOnSend = false;
                    String jsonToSend = new Gson().toJson(dtSend);
                    // The accountID in the query string comes from deviceMap, while the JSON body
                    // carries the accountID read from the database.
                    String urlEndpoint = TAIL_API_ENDPOINT + "?v=3&accountID="+this.deviceMap.getAccountID();
                    OutputStream out;
                    InputStream in;
                    StringBuilder sb = new StringBuilder();
                    URL url = new URL(urlEndpoint);

                    Log.i(TAG, "==> Trying to send Events data to our server... Please, wait for a response");

                    urlConnection = (HttpURLConnection) url.openConnection();
                    // 30000 ms, so the connect attempt and each read give up after 30 seconds.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    out = new BufferedOutputStream(urlConnection.getOutputStream());
                    // getBytes() encodes with the platform default charset.
                    out.write(jsonToSend.getBytes() );
                    out.close();

                    in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = r.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    Log.i(TAG, "<== Request Events data sent to server! ");
                    r.close();
                } catch (FileNotFoundException e) {
                    errorOnSend = true;
                    TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                    Log.i(TAG, "We can't send data to server, something wrong happened :( ");
                } catch (MalformedURLException e) {
                    errorOnSend = true;
                    TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                    Log.i(TAG, "We can't send data to server, something wrong happened :( ");
                } catch (IOException e) {
                    errorOnSend = true;
                    TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                    Log.i(TAG, "We can't send data to server, something wrong happened :( ");
                } catch (Exception e) {
                    errorOnSend = true;
                    TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                    Log.i(TAG, "We can't send data to server, something wrong happened :( ");
                } catch (OutOfMemoryError e) {
                    errorOnSend = true;
                    Log.e(TAG, e.getMessage());
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    // Deleting only on success keeps unsent events in the table; clearing the list
                    // on failure still drops the caller's references.
                    if(!errorOnSend){
                        delItens(itens2del);
                    }else{
                        if(itens2del != null)
                            itens2del.clear();
                    }
                    // Once a batch has failed, errorOnSend stays true for the rest of the run.
                    // Example: batch 1 fails and batch 2 succeeds, so batch 2's rows are deleted,
                    // but the task still returns "Unable to send all events to server".
                    errorOnSend = errorOnSend || failedBefore;
                }
            }
        }
    }

    /**
     * Builds one placeholder per value, so three values give "insertTime IN (?, ?, ?)" bound to
     * those values. Every row whose insertTime matches one of them is deleted.
     */
    private void delItens(List<String> itens2del){
        try {
            StringBuilder addParams = new StringBuilder();

            for (int i = 0; i < itens2del.size(); i++) {
                if (i != 0)
                    addParams.append(", ");
                addParams.append("?");
            }

            String _wr = "insertTime IN ("+ addParams +")";
            int tot;

            // The delete runs inside a transaction that is marked successful before it ends, so
            // the delete is committed.
            this.db.beginTransaction();

            String[] _params = itens2del.toArray(new String[0]);
            tot = this.db.delete("tailtargetevents", _wr, _params);

            this.db.setTransactionSuccessful();
            this.db.endTransaction();
            Log.i(TAG, "Events itens deleted!" + tot);
            itens2del.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Maps every known tag key to a new empty list, so each batch has its own lists and carries
     * all keys, even keys with no events in that batch.
     */
    private Map getKeysAndValuesMap(List<String> arrkeys){
        Map<String, List<String>> keysAndValues = new HashMap<>();
        for (int i = 0; i < arrkeys.size(); i++) {
            keysAndValues.put(arrkeys.get(i), new ArrayList<String>());
        }
        return keysAndValues;
    }

    /**
     * Only the row stored under user_id 9999 is read for the account, advertising ID and timezone.
     */
    private String queryUsr = "SELECT * FROM tailtargetdata WHERE user_id = 9999 LIMIT 1;";
    private String qryKeys = "SELECT DISTINCT tagkey FROM tailtargetevents;";
    private String qryEvent = "SELECT * FROM tailtargetevents LIMIT "+ MAX_LIMIT_EVENTS +";";

    @Override
    protected String doInBackground(Object... obj) {
        String message = "success";
        if (isMemoryLow()) {
            message = "Memory LOW";
        } else {
            if (!checkConnection()) {
                message = "No internet connection available";
            } else {
                Cursor cursorKeys = null;
                Cursor cursorEvents = null;
                Cursor cursorUser = null;
                try {
                    // Get user idenfier to send if is the case
                    cursorUser = this.db.rawQuery(queryUsr, null);
                    // With LIMIT 1 the loop runs at most once; if no row exists, the three fields
                    // keep their empty defaults.
                    if (cursorUser.moveToFirst()) {
                        do {
                            this._accountID = cursorUser.getString(cursorUser.getColumnIndex("accountID"));
                            this._advertID = cursorUser.getString(cursorUser.getColumnIndex("advertisingId"));
                            this._timezone = cursorUser.getString(cursorUser.getColumnIndex("timezone"));
                        } while (cursorUser.moveToNext());
                    }
                    cursorUser.close();

                    Map<String, ArrayList<String>> keysAndValues = null;
                    List<String> listofkeys = new ArrayList<>();

                    // get keys
                    cursorKeys = this.db.rawQuery(qryKeys, null);
                    // The key list must be complete before any batch map is built, because every
                    // event's tagkey is looked up in those maps.
                    int countKeys = cursorKeys.getCount();
                    if (countKeys > 0) {
                        if (cursorKeys.moveToFirst()) {
                            do {
                                listofkeys.add(cursorKeys.getString(cursorKeys.getColumnIndex("tagkey")));
                            } while (cursorKeys.moveToNext());
                        }
                        keysAndValues = getKeysAndValuesMap(listofkeys);
                    }

                    cursorKeys.close();

                    List<Map<String, List<String>>> arrOfRequests = new ArrayList<>();
                    List<ArrayList<String>> itens2del = new ArrayList<>();

                    // Get all events data
                    cursorEvents = db.rawQuery(qryEvent, null);
                    int countEvts = cursorEvents.getCount();
                    if (countEvts > 0) {
                        int arrOfRequestsIDX = 0;
                        int COUNTER = 0;
                        if (cursorEvents.moveToFirst()) {
                            do {
                                String _key = cursorEvents.getString(cursorEvents.getColumnIndex("tagkey"));
                                // Each value is the trimmed tag value and the trimmed insertTime
                                // joined by ";", so the server receives the time of each event.
                                String _value = cursorEvents.getString(cursorEvents.getColumnIndex("tagval")).trim() + ";" + cursorEvents.getString(cursorEvents.getColumnIndex("insertTime")).trim();

                                // A new batch starts every 200 rows. Example: COUNTER 0 creates
                                // batch 0 at index 0; COUNTER 200 creates a second map and moves
                                // the index to 1; rows 200 to 399 then fill batch 1.
                                if (COUNTER % MAX_ITENS_PER_REQ == 0) {

                                    arrOfRequests.add(getKeysAndValuesMap(listofkeys));

                                    // The index is not incremented for the first row, because
                                    // batch 0 was just added at index 0.
                                    if (COUNTER > 0)
                                        arrOfRequestsIDX++;

                                    // A tagkey that was not in the key list gives a null list
                                    // here; the NullPointerException is caught below and the run
                                    // returns "Unable to send events".
                                    arrOfRequests.get(arrOfRequestsIDX).get(_key).add(_value);
                                    itens2del.add(new ArrayList<String>());
                                    // itens2del grows in step with arrOfRequests, so index i of
                                    // each list refers to the same batch.
                                    itens2del.get(arrOfRequestsIDX).add(cursorEvents.getString(cursorEvents.getColumnIndex("insertTime")));
                                } else {

                                    arrOfRequests.get(arrOfRequestsIDX).get(_key).add(_value);
                                    itens2del.get(arrOfRequestsIDX).add(cursorEvents.getString(cursorEvents.getColumnIndex("insertTime")));
                                }
                                COUNTER++;

                            } while (cursorEvents.moveToNext());
                        }
                        cursorEvents.close();

                        // Without an accountID nothing is posted and no rows are deleted, so the
                        // events stay queued.
                        if (this._accountID.isEmpty()) {
                            Log.e(TAG, "Unable to  send events, user has no accountID!!!");
                            message = "Unable to  send events, user has no accountID";
                        } else {
                            TailEventData dt = null;
                            // Both branches send each batch in order through sendRequest; the
                            // single-batch branch just avoids the loop.
                            if (arrOfRequests.size() == 1) {
                                dt = new TailEventData(this._accountID, this._advertID, arrOfRequests.get(0), this._timezone);
                                this.sendRequest(dt, itens2del.get(0));
                            } else {
                                for (int i = 0; i < arrOfRequests.size(); i++) {
                                    dt = new TailEventData(this._accountID, this._advertID, arrOfRequests.get(i), this._timezone);
                                    this.sendRequest(dt, itens2del.get(i));
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "There're no events to send!!!");
                        message = "success";
                    }
                } catch (Exception e) {
                    TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                    Log.e(TAG, e.getMessage());
                    message = "Unable to send events";
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.getMessage());
                    message = "OUT of Memory";
                } finally {
                    if(cursorKeys != null && !cursorKeys.isClosed())
                        cursorKeys.close();
                    if(cursorEvents != null && !cursorEvents.isClosed())
                        cursorEvents.close();
                    if(cursorUser != null && !cursorUser.isClosed())
                        cursorUser.close();
                }
            }
        }

        // A failed batch overrides any other message, including "success".
        return (errorOnSend ? "Unable to send all events to server" : message);
    }

    /**
     * The result string is not used further here; the call only passes it to AsyncTask's default
     * handling.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
