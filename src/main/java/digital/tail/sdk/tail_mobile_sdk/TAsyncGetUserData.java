/*
 * Reads the stored user row (user_id 9999) from the tailtargetdata table through a database handle
 * supplied by the caller. Each column is copied as a string into the matching field of a
 * TailDMPData, which becomes the task result. If more than one row matches, later rows overwrite
 * earlier ones. Errors are logged and never thrown, so the caller always receives an object,
 * possibly only partly filled.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

@Keep
class TAsyncGetUserData extends AsyncTask<Object,Void, TailDMPData>
{
    private int classNameHash = "TAsyncGetUserData".hashCode();
    protected static final String TAG = "TAIL-SDK";

    /**
     * Public, so callers can replace the handle before execution; a null handle makes rawQuery
     * throw, which lands in the catch below.
     */
    public SQLiteDatabase db;
    public TAsyncGetUserData(SQLiteDatabase db)
    {
        this.db = db;
    }

    private boolean hasDB()
    {
        boolean hasit = false;
        hasit = (!(db == null));

        return hasit;
    }

    @Override
    protected TailDMPData doInBackground(Object... params)
    {
        TailDMPData userdata = new TailDMPData();

        // Uses the same fixed user_id as the other readers of tailtargetdata, so all of them see a
        // single stored row.
        String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // A column missing from the table gives index -1 from getColumnIndex, and
                    // getString then fails; every field after that point stays unset in the
                    // returned object.
                    userdata.apiVersion = cursor.getString(cursor.getColumnIndex("apiVersion"));
                    userdata.userHash = cursor.getString(cursor.getColumnIndex("userHash"));
                    userdata.userHashCPF = cursor.getString(cursor.getColumnIndex("userHashCPF"));
                    userdata.userHashTel = cursor.getString(cursor.getColumnIndex("userHashTel"));
                    userdata.userHashEmail = cursor.getString(cursor.getColumnIndex("userHashEmail"));
                    userdata.advertisingId = cursor.getString(cursor.getColumnIndex("advertisingId"));
                    userdata.tags = cursor.getString(cursor.getColumnIndex("tags"));
                    userdata.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                    userdata.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                    userdata.language = cursor.getString(cursor.getColumnIndex("language"));
                    userdata.timezone = cursor.getString(cursor.getColumnIndex("timezone"));
                    userdata.os = cursor.getString(cursor.getColumnIndex("os"));
                    userdata.device = cursor.getString(cursor.getColumnIndex("device"));
                    // The manufacturer column is stored in the field manufacture.
                    userdata.manufacture = cursor.getString(cursor.getColumnIndex("manufacturer"));
                    userdata.model = cursor.getString(cursor.getColumnIndex("model"));
                    userdata.hardware = cursor.getString(cursor.getColumnIndex("hardware"));
                    userdata.brand = cursor.getString(cursor.getColumnIndex("brand"));
                    userdata.product = cursor.getString(cursor.getColumnIndex("product"));
                    userdata.apps = cursor.getString(cursor.getColumnIndex("apps"));
                    userdata.carrierName = cursor.getString(cursor.getColumnIndex("carrierName"));
                    userdata.lastrequest = cursor.getString(cursor.getColumnIndex("lastRequest"));
                    userdata.accountID = cursor.getString(cursor.getColumnIndex("accountID"));
                    userdata.currentApp = cursor.getString(cursor.getColumnIndex("currentApp"));
                    userdata.activity = cursor.getString(cursor.getColumnIndex("activity"));
                    userdata.updateCollectJobTime = cursor.getString(cursor.getColumnIndex("updateCollectJobTime"));
                    userdata.updateSendJobTime = cursor.getString(cursor.getColumnIndex("updateSendJobTime"));
                    userdata.tailSDKVersion = cursor.getString(cursor.getColumnIndex("tailSDKVersion"));
                    userdata.sendDataWifiOnly = cursor.getString(cursor.getColumnIndex("sendDataWifiOnly"));
                    userdata.optin = cursor.getString(cursor.getColumnIndex("optin"));
                    userdata.beaconID = cursor.getString(cursor.getColumnIndex("beaconID"));
                    userdata.beaconEnabled = cursor.getString(cursor.getColumnIndex("beaconEnabled"));
                    userdata.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                    userdata.bssid = cursor.getString(cursor.getColumnIndex("bssid"));
                    userdata.capabilities = cursor.getString(cursor.getColumnIndex("capabilities"));
                    userdata.levels = cursor.getString(cursor.getColumnIndex("levels"));
                    userdata.frequency = cursor.getString(cursor.getColumnIndex("frequency"));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // Closes the cursor here as well, because a failure skips the close at the end of the
            // try.
            if (cursor != null)
            {
                cursor.close();
            }
            // This task has no context, so null is passed to the logger.
            TailDMPLogger.setMessage(e, classNameHash, null);

        }catch(OutOfMemoryError e)
        {
            // OutOfMemoryError bypasses the Exception catch, so the cursor is closed again on this
            // path.
            if (cursor != null)
            {
                cursor.close();
            }
            Log.e("TAIL-SDK",e.getMessage());
        }

        return userdata;
    }

    @Override
    protected void onPostExecute(TailDMPData resultFromAsync)
    {
        // Adds nothing to the base behaviour; the result reaches the caller through the AsyncTask
        // result, for example get().
        super.onPostExecute(resultFromAsync);
    }

}
