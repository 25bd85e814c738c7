/*
 * Reads every stored error row from the tailtargeterror table on a background thread and packs the
 * stack traces into JSON batches of at most MAX_LOGS_PER_JSON entries. Each batch also carries the
 * device and account fields of its last row. Back on the main thread, one TAsyncSendLogsJSON is
 * started per batch, with a comma-joined list of that batch's errorHashId values handed over as
 * allHashes. The instance registers itself as listener on every send task, so totalMessages rises
 * by one per batch started and falls by one per completion callback. When the system reports low
 * memory, the table is not read and no sends start.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Keep
class TAsyncGenerateLogToSend extends AsyncTask<Object,Void, ArrayList> implements IOntaskcompleteListener
{
    /**
     * Weakly holds the application context taken in the constructor; every use goes through get().
     */
    private final WeakReference<Context> context;
    private SQLiteDatabase db;
    /**
     * Identifies this class to TailDMPLogger whenever an exception is recorded.
     */
    private int classNameHash = "TAsyncGenerateLogToSend".hashCode();
    /**
     * Batch size: with 2, five stored errors become batches of 2, 2 and 1.
     */
    private int MAX_LOGS_PER_JSON = 2;
    /**
     * Number of send tasks started by onPostExecute that have not yet called back through
     * onTaskCompleted.
     */
    private int totalMessages = 0;
    /**
     * Overwritten for every row read, so after doInBackground it holds the last row's accountID,
     * which onPostExecute hands to every send task.
     */
    private String accountID = "";

    public TAsyncGenerateLogToSend(Context _context)
    {
        this.context = new WeakReference<>(_context.getApplicationContext());
    }

    /**
     * Asks ActivityManager whether the system is in a low-memory state; if that query throws, it
     * logs and answers false so log collection still proceeds.
     */
    private boolean isMemoryLow()
    {
        boolean hasmemo = false;
        try {

            ActivityManager activityManager = (ActivityManager) context.get().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            hasmemo = memoryInfo.lowMemory;
            Log.d("TAIL-SDK", "The memory is low?: " + (hasmemo ? "true" : "false"));
        }catch(Exception e)
        {
             Log.i("TAIL-SDK","Can't get memory available");
        }
        return hasmemo;
    }

    @Override
    protected ArrayList doInBackground(Object... objects)
    {

        ArrayList<TailDMPJSONLogData> listOfJsons = new ArrayList<>();

        // Under low memory the whole read is skipped and the empty list is returned, so
        // onPostExecute starts no sends.
        if(!isMemoryLow()){
        try {
            TailDMPDb dbHelper = TailDMPDb.getInstance(context.get());
            SQLiteDatabase db = dbHelper.getdatabase();

            String qry = "SELECT * FROM tailtargeterror";
            Cursor cursor = db.rawQuery(qry, null);
            ArrayList<TailDMPLogData> jsonList = new ArrayList<>();
            int counter = 0;

            if (cursor.moveToFirst()) {
                do {
                    // Only the stack trace goes into the per-error JSON; Gson turns the map into
                    // an object with a single stacktrace key, escaping quotes and newlines inside
                    // the trace.
                    Map mp = new HashMap();
                    mp.put("stacktrace", cursor.getString(cursor.getColumnIndex("stacktrace")));

                    TailDMPLogData logdata = new TailDMPLogData();
                    logdata.currentApp = cursor.getString(cursor.getColumnIndex("currentApp"));
                    logdata.os = cursor.getString(cursor.getColumnIndex("os"));
                    logdata.brand = cursor.getString(cursor.getColumnIndex("brand"));
                    logdata.sdkVersion = cursor.getString(cursor.getColumnIndex("tailSDKVersion"));
                    logdata.accountID = cursor.getString(cursor.getColumnIndex("accountID"));
                    logdata.hashMessage = cursor.getString(cursor.getColumnIndex("errorHashId"));
                    accountID = cursor.getString(cursor.getColumnIndex("accountID"));
                    logdata.logJSON = new Gson().toJson(mp);

                    jsonList.add(logdata);

                } while (cursor.moveToNext());
            }
            cursor.close();

            StringBuilder JSONmsg = new StringBuilder();
            StringBuilder hashesOfJson = new StringBuilder();
            String virg = ",";

            // Group the stored logs into JSON batches
            int len = jsonList.size();
            // Each entry is appended with a trailing comma. A batch closes when i+1 reaches a
            // multiple of MAX_LOGS_PER_JSON, or at the last index for a partial tail. With three
            // rows and size 2, i=1 closes rows 0 and 1, and i=2 closes row 2 through the else
            // branch.
            for (int i = 0; i < len; i++) {
                JSONmsg.append(jsonList.get(i).logJSON + virg);
                hashesOfJson.append(jsonList.get(i).hashMessage+virg);

                if ((i + 1) % MAX_LOGS_PER_JSON == 0 && (i > 0)) {
                    // Drops the final trailing comma, so a,b, becomes a,b before it is wrapped in
                    // the messages array.
                    String lists = JSONmsg.toString().substring(0, JSONmsg.toString().length() - 1);
                    String allHashes = hashesOfJson.toString().substring(0, hashesOfJson.toString().length() - 1);

                    String message = "[{ \"messages\":[" + lists + "],";
                    // The header fields come from row i, the last row of the batch, not from each
                    // message.
                    message = message + "\"currentApp\":\"" + jsonList.get(i).currentApp + "\",";
                    message = message + "\"os\":\"" + jsonList.get(i).os + "\",";
                    message = message + "\"brand\":\"" + jsonList.get(i).brand + "\",";
                    message = message + "\"tailSDKVersion\":\"" + jsonList.get(i).sdkVersion + "\",";
                    message = message + "\"accountID\":\"" + jsonList.get(i).accountID + "\"";
                    message = message + "}]";

                    TailDMPJSONLogData dt = new TailDMPJSONLogData();
                    dt.jsonMessage = message;
                    dt.logHashes = allHashes;
                    listOfJsons.add(dt);

                    // Fresh builders start the next batch so no entry is repeated across batches.
                    JSONmsg = new StringBuilder();
                    hashesOfJson = new StringBuilder();

                    //If its the last part of the array send what it has
                } else if (i == len - 1)
                {
                    String lists = JSONmsg.toString().substring(0, JSONmsg.toString().length() - 1);
                    String allHashes = hashesOfJson.toString().substring(0, hashesOfJson.toString().length() - 1);
                    String message = "[{ \"messages\":[" + lists + "],";
                    message = message + "\"currentApp\":\"" + jsonList.get(i).currentApp + "\",";
                    message = message + "\"os\":\"" + jsonList.get(i).os + "\",";
                    message = message + "\"brand\":\"" + jsonList.get(i).brand + "\",";
                    message = message + "\"tailSDKVersion\":\"" + jsonList.get(i).sdkVersion + "\",";
                    message = message + "\"accountID\":\"" + jsonList.get(i).accountID + "\"";
                    message = message + "}]";

                    TailDMPJSONLogData dt = new TailDMPJSONLogData();
                    dt.jsonMessage = message;
                    dt.logHashes = allHashes;
                    listOfJsons.add(dt);

                    JSONmsg = new StringBuilder();
                    hashesOfJson = new StringBuilder();
                }
            }

            if (listOfJsons.size() == 0) {
                Log.i("TAIL-SDK","No logs to be sent!");
            }

        } catch (Exception e) {
            // Any failure is recorded through TailDMPLogger, and the batches built before it are
            // still returned.
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        }catch(OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep
            // the task from crashing.
            Log.e("TAIL-SDK",e.getMessage());
        }
      }
            return listOfJsons;
    }

    @Override
    protected void onPostExecute(ArrayList arrayList)
    {
        // Runs on the main thread and starts one send task per batch, each executed with the batch
        // JSON as its single parameter.
        super.onPostExecute(arrayList);
        TAsyncSendLogsJSON sendJson = null;

        try {
            for (int i = 0; i < arrayList.size(); i++)
            {
                totalMessages++;
                TailDMPJSONLogData dt = (TailDMPJSONLogData)arrayList.get(i);

                // Every send task receives the accountID of the last row read, which may differ
                // from the one written in its batch header.
                sendJson = new TAsyncSendLogsJSON(context.get(),accountID);
                sendJson.allHashes = dt.logHashes;
                // Registering this instance lets each send task report back through
                // onTaskCompleted.
                sendJson.listener = this;
                sendJson.execute(dt.jsonMessage);
            }
        }catch(Exception e)
        {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        }catch(OutOfMemoryError e)
        {
            Log.e("TAIL-SDK",e.getMessage());
        }

    }

    @Override
    public void onTaskCompleted(String result)
    {
        // Balances the increment made when the matching send task was started; the result string
        // is not inspected.
        this.totalMessages--;
    }
}
