package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores one event row in tailtargetevents, copying advertisingId and accountID from the
 * tailtargetdata row with user_id 9999. The result is "success", an error text or a stack trace.
 */
@Keep
class TAsyncAddEvent extends AsyncTask<Map, Void, String> {

    private int classNameHash = "TAsyncUpdateEvent".hashCode();

    protected final static String  TAG = "TAIL-SDK";
    /**
     * Cap for tailtargetevents. Once the count reaches 400, the oldest row is deleted before each
     * insert, so the table stays at 400 rows.
     */
    protected final static int MAX_LIMIT_EVENTS = 400;

    public SQLiteDatabase db;
    /**
     * Held weakly so a pending task does not keep the caller's Context alive; the reference may be
     * cleared by the time an error is logged.
     */
    private final WeakReference<Context> context;

    public TAsyncAddEvent (SQLiteDatabase db, Context _ctx) {

        this.db = db;
        context =  new WeakReference<Context>(_ctx);

    }

    private boolean hasDB() {
        boolean hasit = false;

        if (this.db != null) {
            if (this.db != null) {
                hasit = true;
            }

        }

        return hasit;

    }


    private String query = "SELECT advertisingId, accountID FROM tailtargetdata WHERE user_id = 9999 LIMIT  1;";
    private String qryCount = "SELECT COUNT(*) FROM tailtargetevents;";
    private String qryFirst ="SELECT rowid, insertTime FROM tailtargetevents ORDER BY insertTime ASC LIMIT 1;";



    @Override
    protected String doInBackground(Map... params) {
        String success = "not-success";
        Cursor cursor = null, cursorCt = null;


        try {

            // Only the first map is used. Keys must be tailtargetevents column names, and keys and
            // values must be Strings; otherwise the casts throw and the transaction is not
            // committed.
            Map data = params[0];

            // Without an open database nothing is written, and the result carries the error text.
            if ( hasDB() && db.isOpen()) {

                try {
                    db.beginTransaction();
                    ContentValues values = new ContentValues();

                    //recupera dados capturados no banco
                    cursor = db.rawQuery(query, null);
                    //monta o insert
                    if (cursor.moveToFirst()) {
                        // LIMIT 1 means at most one row. When none matches, both columns are left
                        // out of the insert.
                        do {
                            values.put("advertisingId", cursor.getString(cursor.getColumnIndex("advertisingId")));
                            values.put("accountID", cursor.getString(cursor.getColumnIndex("accountID")));
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }


                    // Map entries are put after the copied columns, so a map key named
                    // advertisingId or accountID replaces the stored value.
                    Iterator it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String)entry.getKey();
                        String value = (String)entry.getValue();
                        values.put(key, value);
                    }




                    // Milliseconds since the epoch as text, a 13-digit number. The oldest-row
                    // lookup orders on this value.
                    String lastrequest = new Date().getTime() + "";
                    values.put("insertTime", lastrequest);



                    //captura a quantidade de eventos inseridos no banco
                    // Counted inside the same transaction, so the count, the delete and the insert
                    // all see one state.
                    cursorCt = db.rawQuery(qryCount, null);
                    cursorCt.moveToFirst();
                    int countRegs = cursorCt.getInt(0);

                    if (cursorCt != null && !cursorCt.isClosed()) {
                        cursorCt.close();
                    }


                    // se a quantidade de registros atingiu o limite configurado
                    if(countRegs >= MAX_LIMIT_EVENTS){
                        //captura o registro mais antigo
                        Cursor cursorSelectOldest = db.rawQuery(qryFirst, null);
                        String oldestTimeStp = "";
                        while (cursorSelectOldest.moveToNext()) {
                            oldestTimeStp = cursorSelectOldest.getString(cursorSelectOldest.getColumnIndex("insertTime"));
                        }
                        cursorSelectOldest.close();


                        //monta delete do registro mais antigo
                        String _where = "insertTime = "+oldestTimeStp;
                        // The insert runs only when exactly one row was deleted; otherwise the
                        // result reports the failed delete.
                        int tot = db.delete("tailtargetevents", _where, null);
                        //se o delete deu certo, efetua o insert
                        if(tot == 1) {
                            long rowid = db.insertOrThrow("tailtargetevents", null, values);
                            if(rowid>=0){
                                Log.i(TAG, "TAsyncUpdateEvent EVENT SAVED");
                                success = "success";

                            }else{
                                Log.e(TAG, "TAsyncUpdateEvent EVENT NOT SAVED");
                                success = "TAsyncUpdateEvent EVENT NOT SAVED";
                            }

                        }else{
                            Log.e(TAG, "TAsyncUpdateEvent EVENT NOT SAVED");
                            success = "TAsyncUpdateEvent EVENT NOT SAVED, UNABLE TO DELETE FIRST REGISTER";
                        }


                    }else{

                        //monta insert
                        long rowid = db.insertOrThrow("tailtargetevents", null, values);
                        if(rowid>=0){
                            Log.i(TAG, "TAsyncUpdateEvent EVENT SAVED");
                            success = "success";

                        }else{
                            Log.e(TAG, "TAsyncUpdateEvent EVENT NOT SAVED");
                            success = "TAsyncUpdateEvent EVENT NOT SAVED";
                        }



                    }



                    // Reached only when nothing above threw, so endTransaction commits. Any
                    // exception leaves both the delete and the insert rolled back.
                    db.setTransactionSuccessful();


                }catch (Exception e){
                    Log.e(TAG, "Error while trying to add values to database" + e.getMessage());
                    success = Log.getStackTraceString(e);
                    TailDMPLogger.setMessage(e, this.classNameHash, context);
                } finally {

                    // Closed here as well because an exception can skip the closes above.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    if (cursorCt != null && !cursorCt.isClosed()) {
                        cursorCt.close();
                    }

                    // Skipped if the database was closed meanwhile. A failure here replaces the
                    // result with its stack trace.
                    if( hasDB() && db.isOpen() ){
                        try {
                            db.endTransaction();
                        }catch(Exception e){
                            success = Log.getStackTraceString(e);
                            TailDMPLogger.setMessage(e, this.classNameHash, context);
                        }
                    }

                }

            }else{
                Log.e(TAG, "Unable to update data, the database is unavailable" );
                success = "Unable to update data, the database is unavailable";
            }

        }catch (Exception e) {
            success = Log.getStackTraceString(e);
            TailDMPLogger.setMessage(e, this.classNameHash, context);
        }catch (OutOfMemoryError e){
            Log.e(TAG, e.getMessage());

            success = e.getMessage();
        }



        return success;
    }



    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);

    }



}
