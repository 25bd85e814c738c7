/*
 * Deletes the logged error rows in tailtargeterror whose errorHashId matches any id in a
 * comma-separated list passed as the first argument. It binds one "?" per id and always returns
 * null, whether it succeeds or fails.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;

@Keep
class TAsyncDelLog extends AsyncTask<String, Void, String> {

    private int classNameHash = "TAsyncDelLog".hashCode();

    private final WeakReference<Context> context;

    public SQLiteDatabase db;

    public TAsyncDelLog(Context _context) {
        // A null context is allowed here, but doInBackground then fails on it and ends in the
        // outer catch.
        if (_context != null) {
            this.context = new WeakReference<Context>(_context.getApplicationContext());
        }else{
            this.context = null;
        }
    }

    private boolean hasDB(){
        boolean hasit = false;
        if (this.db != null){
            hasit = true;
        }
        return hasit;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            //Get instance of TailDMPDb class
            TailDMPDb dbHelper = TailDMPDb.getInstance(this.context.get());
            SQLiteDatabase db = null;

            // For example, "a,b,c" splits into three ids. Text with no comma gives a single id, so
            // both branches below produce one placeholder per part.
            String[] parts = strings[0].split(",");
            // One bound placeholder per id
            StringBuilder ids2del = new StringBuilder();
            if (parts.length>1) {
                for (int i=0; i < parts.length; i++){
                    ids2del.append("?,");
                }
            }else{
                ids2del.append("?,");
            }

            // The last character is cut to drop the trailing comma, so "?,?,?," becomes "?,?,?".
            String query ="DELETE FROM tailtargeterror WHERE errorHashId IN (" + ids2del.toString().substring(0, ids2del.toString().length()-1) + ");";

            Cursor cursor = null;
            try {
                db = dbHelper.getdatabase();
                cursor = db.rawQuery(query, parts);
                // getCount steps the statement, which is what runs the DELETE, before the cursor
                // is closed.
                int countdeletes = cursor.getCount();
                Log.d("TAIL-SDK", "Deleted log itens:" + countdeletes);
            } catch (Exception e) {
                TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e){
            TailDMPLogger.setMessage(e, this.classNameHash, this.context);
            return null;
        } catch (OutOfMemoryError e){
            Log.e("TAIL-SDK", e.getMessage());
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
