package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.Map;

/**
 * Appends errorID to the semicolon-separated errorList column of the user_id 9999 row.
 */
@Keep
class TAsyncSaveErrorList extends AsyncTask<Map, Void, String> {

    private int classNameHash = "TAsyncSaveErrorList".hashCode();
    /**
     * This constant is the default conventional tag.
     */
    protected static final String TAG = "TAIL-SDK";
    /**
     * This variable is responsible to setup SQLite database object.
     *
     */
    public SQLiteDatabase db;
    private String errorID;
    private Context context;

    /**
     * Constructor setting the context and the error id to be saved.
     *
     */
    public TAsyncSaveErrorList(Context context, String errorID) {
        this.context = context;
        this.errorID = errorID;
    }

    /**
     * <h1>doInBackground</h1>
     * Appends the error id to the error list saved in the database.
     *
     * @param params array of user data as key=>value.
     * @return "success" if the error list was updated, "not-success" otherwise.
     */

    @Override
    protected String doInBackground(Map... params) {
        String success = "not-success";
        try {
            // At least one Map argument is required. Calling execute() with none ends in the outer
            // catch and returns "not-success".
            Map data = params[0];

            TailDMPDb dbHelper = TailDMPDb.getInstance(this.context);
            SQLiteDatabase db = null;
            String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
            Cursor cursor = null;
            String listOfErrorsFromDB = "";

            ContentValues values = new ContentValues();

            try {//getting last error list inserted into db and concatenating with the new error string.
                //get db open connection
                db = dbHelper.getdatabase();
                cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    listOfErrorsFromDB = cursor.getString(cursor.getColumnIndex("errorList"));
                }
                // Each id gets a trailing ";". For example, "" plus "E1" gives "E1;", and adding
                // "E2" then gives "E1;E2;". With no 9999 row, the list starts from "".
                listOfErrorsFromDB = listOfErrorsFromDB + this.errorID + ";";
                values.put("errorList", listOfErrorsFromDB);

            } catch (Exception e) {
                TailDMPLogger.setMessage(e, classNameHash, this.context);
                Log.e("TAIL-SDK", "Error while trying to get Errolist from database " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (db.isOpen()) {
                try {

                    db.beginTransaction();

                    // success is set only when exactly one 9999 row is updated. Zero rows leaves
                    // "not-success", and the transaction is still committed.
                    int rows = db.update("tailtargetdata", values, "user_id = 9999", null);

                    if (rows == 1) {
                        
                        Log.i("TAIL-SDK", "ERRO LIST UPDATED");
                        success = "success";
                    } else {
                        Log.i("TAIL-SDK", "ERRO LIST UPDATED");
                    }

                    db.setTransactionSuccessful();


                } catch (Exception e) {

                    Log.e("TAIL-SDK", "Error while trying to add Errolist to database" + e.getMessage());
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }

                }
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, this.context);
        } catch (OutOfMemoryError  e) {
            Log.e("TAIL-SDK",e.getMessage());
        }

        return success;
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
