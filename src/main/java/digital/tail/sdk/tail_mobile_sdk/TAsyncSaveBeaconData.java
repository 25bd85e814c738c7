/*
 * Records a beacon sighting as a new queued row in tailtargetdata, but only when the user_id 9999
 * row has its optin column set to "1". The constructor captures the beacon id, coordinates,
 * request time and optional Wi-Fi scan data. doInBackground first reads the opt-in flag, then,
 * inside one transaction, copies identity, timezone, account and app fields from the 9999 row into
 * a user_id 91553 row alongside the new beacon and location values, removing the oldest queued
 * entries once their count passes the limit shared with TAsyncCollectData. If no 9999 row exists
 * at that point, a blank one is created instead. Errors are only logged.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

@Keep
class TAsyncSaveBeaconData extends AsyncTask<Object, Void, Object> {

    private String beaconID = "";
    private Context ctx;
    private String lat = "";
    private String longt = "";
    private String activ = "";
    private String lastrequest = "";
    /**
     * Optional; when given, doInBackground also writes the stored wifiToScan into it and copies
     * its scan fields into the new row.
     */
    private TailWifiData wifidata = null;

    /**
     * Treats an empty string or the literal text null as missing; used to decide whether a stored
     * coordinate can serve as the last one.
     */
    private boolean isEmptyOrNull(String val) {

        boolean valid = false;

        if (val.isEmpty()) {
            valid = true;
        } else if (val.equals("null")) {
            valid = true;
        }

        return valid;
    }

    public TAsyncSaveBeaconData(String beaconID, Context context, String latitude,
                                String longitude, String activity, String lastrequest, TailWifiData wifidata) {

        this.beaconID = beaconID;
        this.ctx = context;
        this.lat = latitude;
        this.longt = longitude;
        this.activ = activity;
        this.lastrequest = lastrequest;
        this.wifidata = wifidata;
    }

    @Override
    protected Object doInBackground(Object... params) {
        SQLiteDatabase db = TailDMPDb.getInstance(ctx).getWritableDatabase();

        // This first pass only reads the opt-in flag; with several matching rows the last row's
        // value wins, and a failed read leaves it empty so nothing is saved.
        String q = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
        Cursor csr = null;
        String isoptin = "";
        TailDMPData userdata = new TailDMPData();

        try {
            csr = db.rawQuery(q, null);
            if (csr.moveToFirst()) {
                do {
                    isoptin = csr.getString(csr.getColumnIndex("optin"));

                    if (this.wifidata != null) {
                        this.wifidata.wifiToScan = csr.getString(csr.getColumnIndex("wifiToScan"));
                    }
                } while (csr.moveToNext());
            }
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Error while trying to get data from database" + e.getMessage());
        } finally {
            if (csr != null && !csr.isClosed()) {
                csr.close();
            }
        }

        // Only the exact string 1 counts as opted in.
        if (isoptin.equals("1")) {
            Cursor cursor = null;
            try {
                // All writes below share one transaction, committed only if
                // setTransactionSuccessful is reached.
                db.beginTransaction();

                ContentValues valuesInsert = new ContentValues();
                ContentValues valuesUpdate = new ContentValues();

                String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
                cursor = db.rawQuery(query, null);

                // count is the number of user_id 9999 rows; it picks between appending a queued
                // row and creating the base row.
                int count = cursor.getCount();
                String lstLat = "";
                String lstLong = "";

                if (cursor.moveToFirst()) {
                    do {
                        // Each pass overwrites the same values, so with several 9999 rows the last
                        // one supplies the copied fields; user_id 91553 marks the copy as a queued
                        // entry.
                        valuesInsert.put("user_id", "91553");
                        valuesInsert.put("userHash", cursor.getString(cursor.getColumnIndex("userHash")));
                        valuesInsert.put("userHashCPF", cursor.getString(cursor.getColumnIndex("userHashCPF")));
                        valuesInsert.put("userHashTel", cursor.getString(cursor.getColumnIndex("userHashTel")));
                        valuesInsert.put("userHashEmail", cursor.getString(cursor.getColumnIndex("userHashEmail")));
                        valuesInsert.put("advertisingId", cursor.getString(cursor.getColumnIndex("advertisingId")));
                        valuesInsert.put("beaconID", beaconID);
                        valuesInsert.put("latitude", lat);
                        valuesInsert.put("longitude", longt);
                        lstLat = cursor.getString(cursor.getColumnIndex("latitude"));
                        lstLong = cursor.getString(cursor.getColumnIndex("longitude"));
                        // Falls back to the new coordinate when the stored one is missing, e.g.
                        // stored latitude empty and lat -23.5 gives lastLatitude -23.5; otherwise
                        // the stored value is kept.
                        valuesInsert.put("lastLatitude", (isEmptyOrNull(lstLat)) ? lat : lstLat);
                        valuesInsert.put("lastLongitude", (isEmptyOrNull(lstLong)) ? longt : lstLong);
                        valuesInsert.put("timezone", cursor.getString(cursor.getColumnIndex("timezone")));
                        // lastRequest comes from this task, not the stored row, and is the value
                        // later used to find the oldest queued entry.
                        valuesInsert.put("lastRequest", this.lastrequest);
                        valuesInsert.put("accountID", cursor.getString(cursor.getColumnIndex("accountID")));
                        valuesInsert.put("currentApp", cursor.getString(cursor.getColumnIndex("currentApp")));
                        valuesInsert.put("activity", cursor.getString(cursor.getColumnIndex("activity")));

                    } while (cursor.moveToNext());
                }

                if (this.wifidata != null) {
                    valuesInsert.put("frequency", this.wifidata.getFrequency());
                    valuesInsert.put("capabilities", this.wifidata.getCapabilities());
                    valuesInsert.put("levels", this.wifidata.getLevels());
                    valuesInsert.put("ssid", this.wifidata.getSSID());
                    valuesInsert.put("bssid", this.wifidata.getBSSID());
                } else {
                    // Without Wi-Fi data the columns are still set, to empty strings.
                    valuesInsert.put("frequency", "");
                    valuesInsert.put("capabilities", "");
                    valuesInsert.put("levels", "");
                    valuesInsert.put("ssid", "");
                    valuesInsert.put("bssid", "");
                }

                if (count > 0) {
                    //Query to count how much entries inside DB
                    String qryCount = "SELECT COUNT(*) FROM tailtargetdata WHERE user_id = 91553";
                    Cursor cursorCount = db.rawQuery(qryCount, null);
                    cursorCount.moveToFirst();
                    // Number of queued 91553 rows before this insert.
                    int countRegs = cursorCount.getInt(0);
                    cursorCount.close();
                    String oldestTimeStp = "";

                    //Now check if there are more than 50 entries inside DB to delete the oldest one.
                    //if not, add the new entrie.
                    if(countRegs <= TAsyncCollectData.MAX_COLLECTED_DATAITENS){
                        // At or under the limit the row is added directly, so the queue can reach
                        // one more than the limit.
                        db.insertOrThrow("tailtargetdata", null, valuesInsert);

                    } else {
                        //Selecting the oldest data based on timestamp
                        String qrySelectOldest = "SELECT * FROM tailtargetdata WHERE user_id = 91553 ORDER BY lastRequest ASC LIMIT 1";
                        Cursor cursorSelectOldest = db.rawQuery(qrySelectOldest, null);

                        // At most one row comes back; with none, oldestTimeStp stays empty and the
                        // delete matches rows whose lastRequest is empty.
                        while(cursorSelectOldest.moveToNext()){
                            oldestTimeStp = cursorSelectOldest.getString(cursorSelectOldest.getColumnIndex("lastRequest"));
                        }
                        cursorSelectOldest.close();

                        //Delete the oldest one using timestamp.
                        String qryExcludeOldest = "DELETE FROM tailtargetdata WHERE user_id = 91553 AND lastRequest = ?";
                        // Every queued row sharing the oldest timestamp is removed, not just one;
                        // e.g. with one oldest row and the count at limit plus one, delete then
                        // insert keeps it at limit plus one.
                        db.execSQL(qryExcludeOldest, new Object[]{oldestTimeStp});

                        // then insert the data.
                        db.insertOrThrow("tailtargetdata", null, valuesInsert);
                    }

                    // The finally block checks isClosed, so closing here does not lead to a second
                    // close.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                } else {
                    // With no base row, a blank user_id 9999 row is created holding only the API
                    // level, e.g. 28, and this request time.
                    valuesUpdate.put("user_id", "9999");
                    valuesUpdate.put("apiVersion", Build.VERSION.SDK_INT + "");
                    valuesUpdate.put("userHashTel", "");
                    valuesUpdate.put("userHash", "");
                    valuesUpdate.put("userHashEmail", "");
                    valuesUpdate.put("userHashCPF", "");
                    valuesUpdate.put("advertisingId", "");
                    valuesUpdate.put("tags", "");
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
                    valuesUpdate.put("lastRequest", this.lastrequest);
                    valuesUpdate.put("beaconID", "");
                    valuesInsert.put("frequency", "");
                    valuesInsert.put("capabilities", "");
                    valuesInsert.put("levels", "");
                    valuesInsert.put("ssid", "");
                    valuesInsert.put("bssid", "");
                    db.insertOrThrow("tailtargetdata", null, valuesUpdate);
                }
                // Reached only when every write above succeeded; any exception skips it.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("TAIL-SDK", "Error while trying to add values to database" + e.getMessage());
            } catch (OutOfMemoryError  e) {
                Log.e("TAIL-SDK", e.getMessage());
            } finally {
                // Without setTransactionSuccessful above, a failure rolls every write back.
                db.endTransaction();
                // Also covers the paths where an exception skipped the earlier close.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            // Nothing is written when the stored flag is not 1.
            Log.e("TAIL-SDK", "User must be optin to save beacon data : " + userdata.optin);
        }

        return null;
    }
}
