/*
 * Saves an error record to the tailtargeterror table on a background thread. The constructor
 * stores the application context in a static weak reference, so construct before execute.
 * doInBackground adds device and app details from the first tailtargetdata row to the given
 * ContentValues. In one transaction it then updates the matching error row, or inserts a new one.
 * It returns "success" or "not-success" to onPostExecute, which only calls the superclass.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Save tail_sdk error data to {tail_dmp-tailtargeterror} table
 */

@Keep
class TAsyncSaveErrorMessage extends AsyncTask<ContentValues,Void,String> {
    private SQLiteDatabase db;
    /**
     * Passed to TailDMPLogger so crash reports from this task carry this tag.
     */
    private int classNameHash = "TAsynSaveErrorMessage".hashCode();

    /**
     * Static, so each new instance replaces the context seen by every pending task.
     */
    public static WeakReference<Context> context;

    /**
     * Public constructor
     */
    public TAsyncSaveErrorMessage(Context context){
        // The application context is stored, not the caller's context, so the reference does not
        // hold an Activity.
        this.context = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected String doInBackground(ContentValues... params) {
        //Default response
        String success = "not-success";

        // Only params[0] is read. Calling with no arguments throws, and the outer catch reports
        // that through TailDMPLogger.
        try {
            //Get the data from parameter
            ContentValues data = params[0];

            //Insert into database
            //Get db instance
            TailDMPDb dbHelper = TailDMPDb.getInstance(TAsyncSaveErrorMessage.context.get());
            SQLiteDatabase db = null;

            String query = "SELECT * FROM tailtargetdata " +
                    "WHERE user_id = 9999;";

            Cursor cursor= null;
            try {
                db = dbHelper.getdatabase();

                cursor = db.rawQuery(query,null);

                // Only the first row is used. If no row matches, the error is saved without device
                // fields.
                if (cursor.moveToFirst()){
                    data.put("os",cursor.getString(cursor.getColumnIndex("os")));
                    // For example, brand "A", model "B", product "C" and manufacturer "D" give "A
                    // - B - C - D". A null column becomes the text "null".
                    String brand = cursor.getString(cursor.getColumnIndex("brand")) +
                            " - " +
                            cursor.getString(cursor.getColumnIndex("model")) +
                            " - " +
                            cursor.getString(cursor.getColumnIndex("product")) +
                            " - " +
                            cursor.getString(cursor.getColumnIndex("manufacturer"));
                    data.put("brand",brand);
                    data.put("currentApp",cursor.getString(cursor.getColumnIndex("currentApp")));
                    data.put("tailSDKVersion",cursor.getString(cursor.getColumnIndex("tailSDKVersion")));
                    data.put("accountID",cursor.getString(cursor.getColumnIndex("accountID")));
                }
            } catch(Exception e) {
                // A failed read is only logged, and the save below still goes ahead with the
                // fields already present.
                Log.e("TAIL-SDK", "Error while trying to get Errolist from database " + e.getMessage());
            }catch(OutOfMemoryError e) {
                Log.e("TAIL-SDK", e.getMessage());
            }finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            if (db.isOpen()) {
                try {
                    //Begin transaction
                    db.beginTransaction();

                    //Search for duplicated
                    String where = "error_id = " + data.getAsInteger("error_id") + " AND " +
                            "cause" + " = ? AND " +
                            "errorHashId" + " = ?";
                    String[] whereArgs = new String[]{
                            String.valueOf(data.getAsString("cause")),
                            String.valueOf(data.getAsString("errorHashId"))
                    };
                    int tuplesAfectedOrUpdated = db.update("tailtargeterror", data, where, whereArgs);

                    //Check if inserted or not
                    long datasaved = -1;
                    // Any update count other than one, including zero, leads to an insert.
                    if (tuplesAfectedOrUpdated != 1) {
                        // insertOrThrow raises an exception when the insert fails. The catch below
                        // then skips setTransactionSuccessful, so the transaction rolls back.
                        datasaved = db.insertOrThrow("tailtargeterror", null, data);
                        // DEBUG
                        if (datasaved != -1) {
                            Log.i("TAIL-SDK", "LOG SAVED");
                        } else {
                            Log.i("TAIL-SDK", "LOG NOT SAVED");
                        }
                    }
                    //Commit transactional results
                    db.setTransactionSuccessful();
                    success = "success";
                } catch (Exception e) {
                    Log.e("TAIL-SDK", "Error while trying to add Errolist to database" + e.getMessage());
                } finally {
                    if (db != null) {
                        // endTransaction runs in the finally block, so the transaction closes even
                        // after an exception. It commits only if setTransactionSuccessful was
                        // reached.
                        db.endTransaction();
                    }
                }
            }
        }catch (Exception e){
            //Notify crash
            TailDMPLogger.setMessage(e, classNameHash,context.get());
        }catch (OutOfMemoryError e){
            Log.e("TAIL-SDK", e.getMessage());
        }
        // Stays "not-success" when the database was closed or the save threw.
        return success;
    }

    @Override
    protected void onPostExecute(String result) {
        //Execute completion
        super.onPostExecute(result);
    }
}
