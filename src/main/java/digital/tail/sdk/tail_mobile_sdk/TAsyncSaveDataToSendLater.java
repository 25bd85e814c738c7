package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * <h1>TAsyncSaveDataToSendLater</h1>
 * Async Class Responsable for saving data to the database.
 */
@Keep
class TAsyncSaveDataToSendLater extends AsyncTask<Map, Void, String> {

    private int classNameHash = "TAsyncSaveDataToSendLater".hashCode();
    /**
     * This constant is the default conventional tag.
     */
    protected static final String TAG = "TAIL-SDK";
    /**
     * This constant is responsible for defining a maximum amount of entries to be stored on SQLiteDatabase task queue.
     */
    protected static final int MAX_COLLECTED_DATAITENS = 4;
    /**
     * This variable is responsible to setup SQLite database object.
     */
    public SQLiteDatabase db;

    /**
     * Contruct responsable for setup SQLiteDatabase object.
     */
    public TAsyncSaveDataToSendLater(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * <h1>doInBackground</h1>
     * Saves collected data to the database to be sent later.
     *
     * @param params array of user data as key=>value.
     * @return an empty string.
     */

    @Override
    protected String doInBackground(Map... params) {

        try {
            try {
                db.beginTransaction();

                Map dt2save = params[0];
                ContentValues values = new ContentValues();
                ContentValues values2update = new ContentValues();
                ArrayList<String> dbfields = new ArrayList<>(TailDMPDb.dbfields);

                // remove updateCollectJobTime,updateSendJobTime from dbfields
                // as we do not save this information in the database.
                dbfields.remove("updateCollectJobTime");
                dbfields.remove("updateSendJobTime");

                // Every column in dbfields gets a value so the insert writes a complete row. Index
                // 0 is treated as user_id and defaults to "91553". Keys in dt2save that are not in
                // dbfields are ignored.
                for (int i = 0; i < dbfields.size(); i++) {
                    // so if value is not on the list fill the db with empty value.
                    if (!dt2save.containsKey(dbfields.get(i))) {
                        //exception only for userid
                        if (i == 0) {
                            values.put(dbfields.get(i), "91553");
                        } else {
                            values.put(dbfields.get(i), "");
                        }
                    } else {
                        // Only the supplied keys go into values2update, so the other columns of
                        // the 9999 row keep their values. A null value in the map throws here, and
                        // the transaction is then not marked successful.
                        String val = dt2save.get(dbfields.get(i)).toString();
                        values.put(dbfields.get(i), val);
                        // save last successfull watch values
                        values2update.put(dbfields.get(i), val);
                    }
                }

                String qryCount = "SELECT COUNT(*) FROM tailtargetdata WHERE user_id = 91553";
                Cursor cursor = db.rawQuery(qryCount, null);
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                // MAX_COLLECTED_DATAITENS is 4. With 4 rows the insert makes 5. With 5 or more,
                // the oldest is deleted first, so the queue stays at 5.
                if (count > MAX_COLLECTED_DATAITENS) {//over max items limit
                    //create query to select the oldest data based on timestamp.
                    String qrySelectOldest = "SELECT * FROM tailtargetdata WHERE user_id = 91553 ORDER BY lastRequest ASC LIMIT 1";
                    Cursor cursorSelectOldest = db.rawQuery(qrySelectOldest, null);
                    String oldestTimeStp = "";
                    while (cursorSelectOldest.moveToNext()) {
                        //this timestamp is used to delete the oldest entry
                        oldestTimeStp = cursorSelectOldest.getString(cursorSelectOldest.getColumnIndex("lastRequest"));
                    }
                    cursorSelectOldest.close();

                    String qryExcludeOldest = "DELETE FROM tailtargetdata WHERE user_id = 91553 AND lastRequest = ?";
                    // Removes all 91553 rows that share the oldest lastRequest. oldestTimeStp is ""
                    // when no row was found.
                    db.execSQL(qryExcludeOldest, new Object[]{oldestTimeStp});
                    //Now insert new trigger data
                    db.insertOrThrow("tailtargetdata", null, values);
                    //usertd update with recent executions
                    db.update("tailtargetdata", values2update, "user_id = 9999", null);

                    // This is reached only when both the insert and the update succeed. Any
                    // exception skips it, and endTransaction then rolls the changes back.
                    db.setTransactionSuccessful();
                } else {//under max entry limit
                    db.insertOrThrow("tailtargetdata", null, values);
                    //usertd update with recent executions
                    db.update("tailtargetdata", values2update, "user_id = 9999", null);

                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {

                Log.e("TAIL-SDK", "TAsyncSaveDataToSendLater - Error while trying to add values to database" + e.getMessage());
            } finally {
                // endTransaction is skipped if the database has been closed meanwhile.
                if (db != null && db.isOpen()) {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e("TAIL-SDK", Log.getStackTraceString(e));
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", e.getMessage());
        }
        return "";
    }

    /**
     * <h1>onPostExecute</h1>
     * Results to be reviewed after task is executed.
     *
     * @param s task result
     */

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
