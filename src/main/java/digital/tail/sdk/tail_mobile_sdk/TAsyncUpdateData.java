/*
 * Copies the non-empty string entries of the first map argument into the row with user_id 9999 of
 * tailtargetdata and stamps lastRequest with the current time. It reports "success" only when
 * exactly one row was updated. All writes happen in one transaction, which is committed even when
 * no row matched.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

@Keep
class TAsyncUpdateData extends AsyncTask<Map, Void, String> {

    private int classNameHash = "TAsyncUpdateData".hashCode();

    protected static final String TAG = "TAIL-SDK";

    public SQLiteDatabase db;
    private final WeakReference<Context> context;

    public TAsyncUpdateData(SQLiteDatabase rwdb, Context ctx) {
        this.db = rwdb;
        this.context = new WeakReference<Context>(ctx);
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
        // Stays "not-success" after any exception, when the database is null or closed, or when
        // the row count is not one.
        String success = "not-success";
        try {
            Map data = param[0];
            if (hasDB() && db.isOpen()) {

                try {
                    db.beginTransaction();
                    ContentValues values = new ContentValues();

                    // Keys and values are cast to String; a non-String value throws
                    // ClassCastException, which is caught below before the commit, so nothing is
                    // written.
                    for (Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry<String, String> entry = iter.next();
                        String key = entry.getKey();
                        String value = entry.getValue();

                        // A caller's lastRequest is ignored and null or empty values are skipped,
                        // so an empty string never clears a column. Example: {city=X, tags=,
                        // lastRequest=5} writes city=X and lastRequest=now.
                        if (!key.equals("lastRequest") && value != null) {

                            if (!value.isEmpty()) {
                                values.put(key, value);
                            }
                        }
                    }
                    String lastrequest = new Date().getTime() + "";
                    values.put("lastRequest", lastrequest);

                    int rows = db.update("tailtargetdata",values, "user_id = 9999", null);
                    // One row is the expected count, since only the row with user_id 9999 is
                    // targeted.
                    if (rows == 1) {
                        Log.i(TAG, "TAsyncUpdateData DB UPDATED");
                        success = "success";
                    } else {
                        Log.i(TAG, "TAsyncUpdateData DB NOT UPDATED");
                    }

                    // Marked successful even when no row matched; an update of zero rows changes
                    // nothing.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, "Error while trying to add values to database" + e.getMessage());
                    TailDMPLogger.setMessage(e, classNameHash, context);
                } finally {
                    if (hasDB() && db.isOpen()) {
                        // A failure in endTransaction is logged rather than thrown, so the task
                        // still returns its result.
                        try {
                            // End the transaction.
                            db.endTransaction();
                        } catch (Exception e) {
                            TailDMPLogger.setMessage(e, classNameHash, context);
                        }
                    }

                }

            } else {
                Log.e(TAG, "Unable to update data, the database is unavailable");
            }
        } catch (Exception ez) {
            TailDMPLogger.setMessage(ez, classNameHash, context);
        }catch (OutOfMemoryError outOfMemoryError) {
            Log.e(TAG,outOfMemoryError.getMessage());
        }
        return success;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

}
