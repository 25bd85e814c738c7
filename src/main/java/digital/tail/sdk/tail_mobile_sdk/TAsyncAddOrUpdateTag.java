package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Saves a tags string. It updates tags on the tailtargetdata row with user_id 9999 and appends a
 * history row with user_id 91553 copied from it. If there is no 9999 row, that row is created with
 * empty fields. Always returns null.
 */
@Keep
class TAsyncAddOrUpdateTag extends AsyncTask<String, Void, String> {

    private int classNameHash = "TAsyncAddOrUpdateTag".hashCode();

    public SQLiteDatabase db;
    private final WeakReference<Context> context;

    public TAsyncAddOrUpdateTag(SQLiteDatabase db, Context ctx) {

        this.db = db;
        // Keeps only the application context, so ctx must be non-null.
        context =  new WeakReference<>(ctx.getApplicationContext());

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


    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is used; it is stored as-is in the tags column.
        String data = params[0];
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues(), valuesUpdate = new ContentValues();
            Cursor cursor;

            //busca o registro principal do usuario
            String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
            cursor = db.rawQuery(query, null);

            // Taken before moving the cursor; it chooses between the update path and the first
            // insert.
            int count = cursor.getCount();



            String lastrequest = new Date().getTime() + "";

            if(cursor.moveToFirst()) {
                do{
                    // The history row copies the 9999 row but gets user_id 91553, a fresh
                    // lastRequest and the new tags. If several rows matched, the last one read
                    // wins.
                    values.put("user_id", "91553");
                    values.put("userHash", cursor.getString(cursor.getColumnIndex("userHash")));
                    values.put("userHashCPF", cursor.getString(cursor.getColumnIndex("userHashCPF")));
                    values.put("userHashTel", cursor.getString(cursor.getColumnIndex("userHashTel")));
                    values.put("userHashEmail", cursor.getString(cursor.getColumnIndex("userHashEmail")));
                    values.put("advertisingId", cursor.getString(cursor.getColumnIndex("advertisingId")));
                    values.put("tags", data);

                    values.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
                    values.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
                    values.put("lastLatitude", cursor.getString(cursor.getColumnIndex("lastLatitude")));
                    values.put("lastLongitude", cursor.getString(cursor.getColumnIndex("lastLongitude")));

                    values.put("timezone", cursor.getString(cursor.getColumnIndex("timezone")));
                    values.put("lastRequest", lastrequest);
                    values.put("accountID", cursor.getString(cursor.getColumnIndex("accountID")));

                    values.put("currentApp", cursor.getString(cursor.getColumnIndex("currentApp")));
                    values.put("activity", cursor.getString(cursor.getColumnIndex("activity")));
                }while (cursor.moveToNext());
            }



            if(count > 0) {



                valuesUpdate.put("tags", data);
                int rows = db.update("tailtargetdata", valuesUpdate, "user_id = 9999", null);

                if (rows == 1){
                    Log.i("TAIL-SDK", "TAsyncAddOrUpdateTag DB UPDATED");
                }else{
                    Log.i("TAIL-SDK", "TAsyncAddOrUpdateTag DB NOT UPDATED ");
                }


                String qryCount = "SELECT COUNT(*) FROM tailtargetdata WHERE user_id = 91553";
                Cursor cursor2 = db.rawQuery(qryCount, null);
                cursor2.moveToFirst();
                int countRegs = cursor2.getInt(0);
                cursor2.close();

                String oldestTimeStp = "";
                // Inserts directly while at most 50 history rows exist; above that, one old row is
                // removed first, so the history settles at 51 rows.
                if(countRegs<=TAsyncCollectData.MAX_COLLECTED_DATAITENS){
                    db.insertOrThrow("tailtargetdata", null, values);
                }else{
                    String qrySelectOldest = "SELECT * FROM tailtargetdata WHERE user_id = 91553 ORDER BY lastRequest ASC LIMIT 1";
                    Cursor cursorSelectOldest = db.rawQuery(qrySelectOldest, null);
                    while (cursorSelectOldest.moveToNext()) {
                        oldestTimeStp = cursorSelectOldest.getString(cursorSelectOldest.getColumnIndex("lastRequest"));
                    }
                    cursorSelectOldest.close();

                    // Every history row whose lastRequest equals the oldest value is deleted, not
                    // just one.
                    String qryExcludeOldest = "DELETE FROM tailtargetdata WHERE user_id = 91553 AND lastRequest = "+oldestTimeStp;
                    db.execSQL(qryExcludeOldest);
                    db.insertOrThrow("tailtargetdata", null, values);
                }

            }else{
                //NÃO FORAM ENCONTRADOS REGISTROS
                //REALIZA PRIMEIRO INSERT

                valuesUpdate.put("user_id", "9999");
                valuesUpdate.put("apiVersion", Build.VERSION.SDK_INT+"");
                valuesUpdate.put("userHashTel", "");
                valuesUpdate.put("userHash", "");
                valuesUpdate.put("userHashEmail", "");
                valuesUpdate.put("userHashCPF", "");
                valuesUpdate.put("advertisingId", "");
                valuesUpdate.put("tags", data);

                valuesUpdate.put("latitude", "");
                valuesUpdate.put("longitude", "");
                valuesUpdate.put("lastLongitude", "");
                valuesUpdate.put("lastLatitude", "");
                valuesUpdate.put("language", "");
                valuesUpdate.put("timezone", "");

                valuesUpdate.put("os", "");
                valuesUpdate.put("apps", "");
                valuesUpdate.put("brand", "");
                valuesUpdate.put("product", "");
                valuesUpdate.put("device", "");
                valuesUpdate.put("hardware", "");
                valuesUpdate.put("manufacturer", "");
                valuesUpdate.put("carrierName", "");
                valuesUpdate.put("model", "");
                valuesUpdate.put("accountID", "");
                valuesUpdate.put("activity", "");

                valuesUpdate.put("lastRequest", lastrequest);


                db.insertOrThrow("tailtargetdata", null, valuesUpdate);

            }



            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }



        }catch (Exception e) {
            Log.e("TAIL-SDK", "Error while trying to add values to database" + e.getMessage());

        }catch (OutOfMemoryError e){
            Log.e("TAIL-SDK", e.getMessage());
        }  finally {

            // Marked successful even after a caught exception, so statements that completed before
            // the exception are committed.
            if(hasDB() && db.isOpen()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

        }

        return null;
    }

}
