/*
 * Writes the activity value from the first map argument into the activity column of the row with
 * user_id 9999 in tailtargetdata. The write runs in its own transaction on the background thread,
 * and the task always returns null.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

@Keep
class TAsyncUpdateActivity extends AsyncTask<Map, Void, String> {

    private int classNameHash = "TAsyncUpdateActivity".hashCode();

    protected static final String TAG = "TAIL-SDK";

    /**
     * Supplied and owned by the caller, who must keep it open; a closed database only logs an
     * error.
     */
    public SQLiteDatabase db = null;
    private final WeakReference<Context> context;

    public TAsyncUpdateActivity(SQLiteDatabase rwdb, Context ctx) {
        this.db = rwdb;
        this.context = new WeakReference<Context>(ctx.getApplicationContext());
    }

    private boolean hasDB() {
        boolean hasit = false;
        if (db != null) {
            hasit = true;
        }
        return hasit;
    }

    @Override
    protected String doInBackground(Map... param) {
        try {
            Map data = param[0];
            if (db.isOpen()) {

                try {
                    db.beginTransaction();
                    ContentValues values = new ContentValues();
                    // A non-String activity value throws ClassCastException, so the transaction
                    // ends without being marked successful and rolls back.
                    String actv =  (String) data.get("activity");
                    values.put("activity", actv);
                    // The affected-row count is ignored; when no row matches, nothing changes and
                    // no error is logged.
                    db.update("tailtargetdata",values, "user_id = 9999", null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    TailDMPLogger.setMessage(e, classNameHash, context.get());
                    Log.e(TAG,"Error while trying to add values to database" + e.getMessage());
                } finally {
                    // endTransaction is skipped if the database was closed in the meantime.
                    if (hasDB() && db.isOpen()) {
                        // End the transaction.
                        db.endTransaction();
                    }
                }
            } else {
                Log.e(TAG,"Error while trying to add activity values to database, the connection is closed");
            }
        } catch (Exception ez) {
            TailDMPLogger.setMessage(ez, classNameHash, context.get());
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.e(TAG,outOfMemoryError.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

}
