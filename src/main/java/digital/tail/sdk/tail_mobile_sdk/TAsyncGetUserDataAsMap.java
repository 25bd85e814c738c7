/*
 * Reads the stored user row (user_id 9999) into a map keyed by column name, covering every name in
 * TailDMPDb.dbfields plus wifiToScan and timeToLive. The read runs inside a transaction that the
 * finally block marks successful and ends whether or not the read failed. With no matching row the
 * map comes back empty, and a failure partway through the copy leaves it partly filled.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

@Keep
class TAsyncGetUserDataAsMap extends AsyncTask<Object,Void, Map>
{
    private SQLiteDatabase db = null;
    private Context context;
    private int classNameHash = "TAsyncGetUserDataAsMap".hashCode();

    public TAsyncGetUserDataAsMap(Context context)
    {
        this.context = context;
    }

    @Override
    protected Map doInBackground(Object... objects)
    {
        Map<String,String> alluserData = new HashMap<>();
        TailDMPDb dbHelper = TailDMPDb.getInstance(context);
        Cursor cursor = null;

        try {

            db = dbHelper.getReadableDatabase();
            db.beginTransaction();

            String queryUsr = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
            cursor = db.rawQuery(queryUsr, null);

            // Only the first matching row is read, even if several match.
            int countUser = cursor.getCount();
            if (countUser > 0)
            {
                cursor.moveToFirst();

                for (int i = 0; i < TailDMPDb.dbfields.size(); i++)
                {
                    // A null column value is stored as a null map value, and a duplicate name in
                    // dbfields simply overwrites the same key.
                    alluserData.put(TailDMPDb.dbfields.get(i), cursor.getString(cursor.getColumnIndex(TailDMPDb.dbfields.get(i))));
                }

                alluserData.put("wifiToScan", cursor.getString(cursor.getColumnIndex("wifiToScan")));
                alluserData.put("timeToLive", cursor.getString(cursor.getColumnIndex("timeToLive")));

                if ((cursor != null) && !cursor.isClosed())
                {
                    cursor.close();
                }
            }

        } catch (Exception e)
        {
            TailDMPLogger.setMessage(e,classNameHash,context);
            Log.e("TAIL-SDK","Unable to get User data as Map");
        }catch(OutOfMemoryError e)
        {
            Log.e("TAIL-SDK",e.getMessage());
        } finally
        {
            // Closes the cursor when no row matched or an exception skipped the close above.
            if ((cursor != null) && !cursor.isClosed())
            {
                cursor.close();
            }
            // db stays null if getReadableDatabase threw, and then no transaction is ended.
            if (db != null && db.isOpen())
            {
                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e)
                {
                    TailDMPLogger.setMessage(e, classNameHash, context);
                }
            }
        }

        return alluserData;
    }
}
