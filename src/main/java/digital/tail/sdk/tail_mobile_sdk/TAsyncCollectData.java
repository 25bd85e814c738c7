/*
 * Runs one data-collection pass in the background. It reads the current profile row (user_id 9999)
 * from tailtargetdata and compares it with the freshly collected TailDMPDeviceMapping in
 * checkdataTosend, which returns column values. Writes happen only when that row's optin is "1":
 * the values go into a new snapshot row (user_id 91553) and update the current row, both in one
 * transaction. The result map carries "resetDevicemapIntoDB", which is true after any failure, and
 * "tags".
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Keep
class TAsyncCollectData extends AsyncTask<Object, Void, Map> {

    /**
     * Passed with every logged exception to TailDMPLogger.setMessage so that errors from this
     * class can be told apart.
     */
    private int classNameHash = "TAsyncCollectData".hashCode();

    protected final static String TAG = "TAIL-SDK";
    /**
     * Snapshots are inserted while their count is at most this value, so up to 51 can exist.
     * Beyond that, each new snapshot replaces the oldest one.
     */
    protected final static int MAX_COLLECTED_DATAITENS = 50;

    /**
     * Cleared at the start of doInBackground and filled with the stored row's tags only when a
     * snapshot write is attempted. It is returned under "tags".
     */
    public String collectedTags = "Empty";

    /**
     * Holds the application context rather than the caller's, so a queued task does not keep an
     * Activity reachable.
     */
    private final WeakReference<Context> context;
    /**
     * Read by checkdataTosend, which also writes back into it: user hashes recovered from the
     * database and the composite userHash.
     */
    private TailDMPDeviceMapping deviceMap = null; /** DeviceMap Object */

    public TAsyncCollectData(Context _context, TailDMPDeviceMapping deviceMap) {
        this.context = new WeakReference<>(_context.getApplicationContext());
        this.deviceMap = deviceMap;
    }

    private boolean checkConnection(){
        return true;
    }

    /**
     * Joins the hashes that are longer than one character with ";". For example, email "ab", CPF
     * "" and tel "cd" build ";ab;cd", which is trimmed to "ab;cd". If any argument is null, the
     * result is "".
     */
    private String generateCompositeUserHash(String userHashEmail, String userHashCPF, String userHashTel){
        final String seperator = ";";
        String userhash2Send = "";
        if (userHashEmail != null && userHashCPF != null && userHashTel != null){
            if (userHashEmail.length()>1){
                userhash2Send = userhash2Send + seperator + userHashEmail;
            }
            if (userHashCPF.length()>1){
                userhash2Send = userhash2Send + seperator + userHashCPF;
            }
            if (userHashTel.length()>1){
                userhash2Send = userhash2Send + seperator + userHashTel;
            }
            // Drops the leading separator that the first appended hash brought in.
            if (userhash2Send.length()>0){
                userhash2Send = userhash2Send.substring(1);
            }
        }
        return userhash2Send;
    }

    /**
     * Builds the column-name to value map used for the snapshot insert and the current-row update.
     * When there is a stored row, some fields are added only if they changed, while others are
     * always added. Without a stored row, every field comes from the device mapping.
     */
    private Map checkdataTosend(TailDMPData dataFromDB, TailDMPDeviceMapping dataFromDeviceMapping){
        Map<String,String> dataToUpdate = new HashMap<>();

        try {

            if (dataFromDB != null){
                // apiVersion, language, os, apps, brand, product, device, hardware, manufacturer,
                // model and carrierName are added only when they differ from the stored row.
                // Unchanged ones are left out of the map, so the update leaves those columns as
                // they are.
                if (!dataFromDB.apiVersion.equals(dataFromDeviceMapping.getApiVersion())) {
                    dataToUpdate.put("apiVersion", dataFromDeviceMapping.getApiVersion());
                }

                if (!dataFromDB.userHashTel.equals(dataFromDeviceMapping.getUserHashTel())) {
                    // If the mapping has no phone hash, the stored one is copied back into the
                    // mapping and kept. A hash saved on an earlier run therefore survives a run
                    // that supplied none. Email and CPF below follow the same rule.
                    if (dataFromDeviceMapping.getUserHashTel() == null) {
                        dataFromDeviceMapping.setUserHashTelNotEncrypted(dataFromDB.userHashTel);
                        dataToUpdate.put("userHashTel", dataFromDB.userHashTel);
                    } else {
                        dataToUpdate.put("userHashTel", dataFromDeviceMapping.getUserHashTel());
                    }
                } else {
                    dataToUpdate.put("userHashTel", dataFromDB.userHashTel);
                }

                if (!dataFromDB.userHashEmail.equals(dataFromDeviceMapping.getUserHashEmail())) {
                    if (dataFromDeviceMapping.getUserHashEmail() == null) {
                        dataFromDeviceMapping.setUserHashEmailNotEncrypted(dataFromDB.userHashEmail);
                        dataToUpdate.put("userHashEmail", dataFromDB.userHashEmail);
                    } else {
                        dataToUpdate.put("userHashEmail", dataFromDeviceMapping.getUserHashEmail());
                    }
                } else {
                    dataToUpdate.put("userHashEmail", dataFromDB.userHashEmail);
                }

                if (!dataFromDB.userHashCPF.equals(dataFromDeviceMapping.getUserHashCPF())) {
                    if (dataFromDeviceMapping.getUserHashCPF() == null) {
                        dataFromDeviceMapping.setUserHashCPFNotEncrypted(dataFromDB.userHashCPF);
                        dataToUpdate.put("userHashCPF", dataFromDB.userHashCPF);
                    } else {
                        dataToUpdate.put("userHashCPF", dataFromDeviceMapping.getUserHashCPF());
                    }
                } else {
                    dataToUpdate.put("userHashCPF", dataFromDB.userHashCPF);
                }

                if (!dataFromDB.advertisingId.equals(dataFromDeviceMapping.getAdvertisingId())) {
                    dataToUpdate.put("advertisingId", dataFromDeviceMapping.getAdvertisingId());
                } else {
                    dataToUpdate.put("advertisingId", dataFromDB.advertisingId);
                }

                dataFromDeviceMapping.getTagsJSONFormated();
                // Tags are always put as empty, so the update clears the current row's tags
                // column. They were already read into dataFromDB, which is why doInBackground can
                // still return them.
                dataToUpdate.put("tags", "");

                // Location is written only when the mapping has a value that differs from the
                // stored one, and the old value moves to lastLatitude. For example, stored "10.0"
                // and new 10.5 give latitude "10.5" and lastLatitude "10.0".
                if (dataFromDeviceMapping.getLatitude() != null){
                    if (!dataFromDB.latitude.equals(dataFromDeviceMapping.getLatitude())){
                        dataToUpdate.put("latitude", dataFromDeviceMapping.getLatitude() + "");
                        dataToUpdate.put("lastLatitude", dataFromDB.latitude);
                    }
                }

                if (dataFromDeviceMapping.getLongitude() != null){
                    if (!dataFromDB.longitude.equals(dataFromDeviceMapping.getLongitude())){
                        dataToUpdate.put("longitude", dataFromDeviceMapping.getLongitude() + "");
                        dataToUpdate.put("lastLongitude", dataFromDB.longitude);
                    }
                }

                if (!dataFromDB.language.equals(dataFromDeviceMapping.getLanguage())) {
                    dataToUpdate.put("language", dataFromDeviceMapping.getLanguage());
                }

                // Both branches put the mapping's timezone, so the key is always present.
                if (!dataFromDB.timezone.equals(dataFromDeviceMapping.getTimezone())) {
                    dataToUpdate.put("timezone", dataFromDeviceMapping.getTimezone());
                }else{
                    dataToUpdate.put("timezone", dataFromDeviceMapping.getTimezone());
                }

                if (!dataFromDB.os.equals(dataFromDeviceMapping.getOs())) {
                    dataToUpdate.put("os", dataFromDeviceMapping.getOs());
                }

                // apps is compared as its formatted JSON string, not field by field.
                String apps = dataFromDeviceMapping.getAppsJSONFormated();
                if (!dataFromDB.apps.equals(apps)) {
                    dataToUpdate.put("apps", apps);
                }

                if (!dataFromDB.brand.equals(dataFromDeviceMapping.getBrand())) {
                    dataToUpdate.put("brand", dataFromDeviceMapping.getBrand());
                }

                if (!dataFromDB.product.equals(dataFromDeviceMapping.getProduct())) {
                    dataToUpdate.put("product", dataFromDeviceMapping.getProduct());
                }

                if (!dataFromDB.device.equals(dataFromDeviceMapping.getDevice())){
                    dataToUpdate.put("device", dataFromDeviceMapping.getDevice());
                }

                if (!dataFromDB.hardware.equals(dataFromDeviceMapping.getHardware())){
                    dataToUpdate.put("hardware", dataFromDeviceMapping.getHardware());
                }

                if (!dataFromDB.manufacture.equals(dataFromDeviceMapping.getManufacturer())) {
                    dataToUpdate.put("manufacturer", dataFromDeviceMapping.getManufacturer());
                }

                if (!dataFromDB.model.equals(dataFromDeviceMapping.getModel())) {
                    dataToUpdate.put("model", dataFromDeviceMapping.getModel());
                }

                if (!dataFromDB.carrierName.equals(dataFromDeviceMapping.getCarrierName())) {
                    dataToUpdate.put("carrierName", dataFromDeviceMapping.getCarrierName());
                }

                // currentApp, lastRequest (current epoch milliseconds) and accountID are always
                // set.
                dataToUpdate.put("currentApp", dataFromDeviceMapping.getCurrentApp());

                String lastrequest = (new Date().getTime()) + "";
                dataToUpdate.put("lastRequest", lastrequest);
                dataToUpdate.put("accountID", dataFromDeviceMapping.getAccountID());

                // An empty activity from the mapping keeps the stored activity rather than
                // blanking it.
                if (dataFromDeviceMapping.getActivity().isEmpty()){
                    dataToUpdate.put("activity", dataFromDB.activity);
                } else{
                    dataToUpdate.put("activity", dataFromDeviceMapping.getActivity());
                }

            }else{
                // With no stored row, every value comes from the mapping. lastLatitude and
                // lastLongitude take the mapping's own previous values, and tags are trimmed.
                // Location values are joined with "", so a null becomes the text "null".
                dataToUpdate.put("apiVersion", dataFromDeviceMapping.getApiVersion());
                dataToUpdate.put("userHashCPF", dataFromDeviceMapping.getUserHashCPF());
                dataToUpdate.put("userHashEmail", dataFromDeviceMapping.getUserHashEmail());
                dataToUpdate.put("userHashTel", dataFromDeviceMapping.getUserHashTel());
                dataToUpdate.put("advertisingId", dataFromDeviceMapping.getAdvertisingId());
                dataToUpdate.put("tags", dataFromDeviceMapping.getTagsJSONFormated().trim());
                dataToUpdate.put("latitude", dataFromDeviceMapping.getLatitude() + "");
                dataToUpdate.put("lastLatitude", dataFromDeviceMapping.getLastLatitude() + "");
                dataToUpdate.put("longitude", dataFromDeviceMapping.getLongitude() + "");
                dataToUpdate.put("lastLongitude", dataFromDeviceMapping.getLastLongitude() + "");
                dataToUpdate.put("language", dataFromDeviceMapping.getLanguage());
                dataToUpdate.put("timezone", dataFromDeviceMapping.getTimezone());
                dataToUpdate.put("os", dataFromDeviceMapping.getOs());
                dataToUpdate.put("apps", dataFromDeviceMapping.getAppsJSONFormated());

                dataToUpdate.put("brand", dataFromDeviceMapping.getBrand());
                dataToUpdate.put("product", dataFromDeviceMapping.getProduct());
                dataToUpdate.put("device", dataFromDeviceMapping.getDevice());
                dataToUpdate.put("hardware", dataFromDeviceMapping.getHardware());
                dataToUpdate.put("manufacturer", dataFromDeviceMapping.getManufacturer());
                dataToUpdate.put("model", dataFromDeviceMapping.getModel());

                dataToUpdate.put("carrierName", dataFromDeviceMapping.getCarrierName());

                dataToUpdate.put("accountID", dataFromDeviceMapping.getAccountID());
                dataToUpdate.put("currentApp", dataFromDeviceMapping.getCurrentApp());
                dataToUpdate.put("activity", dataFromDeviceMapping.getActivity());

                String lastrequest = (new Date().getTime()) + "";
                dataToUpdate.put("lastRequest", lastrequest);
            }

            // In the stored-row branch all three hashes are always in the map. The composite built
            // from them is saved both in the map and in the mapping.
            String hashEmail = dataToUpdate.get("userHashEmail");
            String hashCPF = dataToUpdate.get("userHashCPF");
            String hashTel = dataToUpdate.get("userHashTel");
            String hash2Send = this.generateCompositeUserHash(hashEmail, hashCPF, hashTel);
            dataFromDeviceMapping.setUserHash(hash2Send);

            dataToUpdate.put("userHash", hash2Send);

        }catch (Exception e){
            // Any exception is logged, and the map built up to that point is returned. For
            // example, equals on a null stored field would throw here, and doInBackground still
            // uses the partial map.
            TailDMPLogger.setMessage(e, classNameHash, this.context.get());
        }

        return dataToUpdate;
    }

    /**
     * Set in doInBackground and used for every query and write in it.
     */
    private SQLiteDatabase db = null;

    private boolean hasDB(){
        boolean hasit = false;
        if (db != null){
            hasit = true;
        }
        return hasit;
    }

    /**
     * Set to true when the stored accountID is empty, but the caller sees only the flag in the
     * returned map. That flag is set by the outer catch.
     */
    private boolean resetDevicemapIntoDB = false;

    /**
     * The params are not read. The method reads the current row, builds the values through
     * checkdataTosend, and writes them only for an opted-in user. It always returns the map with
     * "resetDevicemapIntoDB" and "tags".
     */
    @Override
    protected Map doInBackground(Object... params) {
        Log.i(TAG, "==| Trying to collect data");
        this.collectedTags = "";

        Map<String, Object> resultmap = new HashMap<>();
        resultmap.put("resetDevicemapIntoDB", false);
        resultmap.put("tags", "");

        try {
            //Read and Write to database
            TailDMPDb dbHelper = null;
            TailDMPData dataFromDB = null;
            Cursor cursor = null;
            boolean isoptin = false;
            try {
                //Get instance of TailDMPDb class
                dbHelper = TailDMPDb.getInstance(this.context.get());
                db = dbHelper.getdatabase();
                dataFromDB = new TailDMPData();
                // Every returned row is copied into the same object, so if there are several, the
                // last one wins.
                String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";
                cursor = db.rawQuery(query, null);
                //Reading the current record from database
                if(cursor.moveToFirst()) {
                    do {
                        dataFromDB.apiVersion =         cursor.getString(cursor.getColumnIndex("apiVersion"));
                        dataFromDB.userHashCPF =        cursor.getString(cursor.getColumnIndex("userHashCPF"));
                        dataFromDB.userHashEmail =      cursor.getString(cursor.getColumnIndex("userHashEmail"));
                        dataFromDB.userHashTel =        cursor.getString(cursor.getColumnIndex("userHashTel"));
                        dataFromDB.advertisingId =      cursor.getString(cursor.getColumnIndex("advertisingId"));
                        dataFromDB.tags =               cursor.getString(cursor.getColumnIndex("tags"));
                        dataFromDB.latitude =           cursor.getString(cursor.getColumnIndex("latitude"));
                        dataFromDB.longitude =          cursor.getString(cursor.getColumnIndex("longitude"));
                        dataFromDB.language =           cursor.getString(cursor.getColumnIndex("language"));
                        dataFromDB.timezone =           cursor.getString(cursor.getColumnIndex("timezone"));
                        dataFromDB.os =                 cursor.getString(cursor.getColumnIndex("os"));

                        dataFromDB.device =             cursor.getString(cursor.getColumnIndex("device"));
                        dataFromDB.manufacture =        cursor.getString(cursor.getColumnIndex("manufacturer"));
                        dataFromDB.model =              cursor.getString(cursor.getColumnIndex("model"));
                        dataFromDB.hardware =           cursor.getString(cursor.getColumnIndex("hardware"));
                        dataFromDB.brand =              cursor.getString(cursor.getColumnIndex("brand"));
                        dataFromDB.product =            cursor.getString(cursor.getColumnIndex("product"));
                        dataFromDB.apps =               cursor.getString(cursor.getColumnIndex("apps"));

                        dataFromDB.carrierName =        cursor.getString(cursor.getColumnIndex("carrierName"));
                        dataFromDB.lastrequest =        cursor.getString(cursor.getColumnIndex("lastRequest"));
                        dataFromDB.accountID =          cursor.getString(cursor.getColumnIndex("accountID"));
                        dataFromDB.activity =           cursor.getString(cursor.getColumnIndex("activity"));

                        dataFromDB.lastLatitude =       cursor.getString(cursor.getColumnIndex("lastLatitude"));
                        dataFromDB.lastLongitude =      cursor.getString(cursor.getColumnIndex("lastLongitude"));
                        dataFromDB.updateCollectJobTime = cursor.getString(cursor.getColumnIndex("updateCollectJobTime"));
                        dataFromDB.updateSendJobTime =  cursor.getString(cursor.getColumnIndex("updateSendJobTime"));
                        String opt =                    cursor.getString(cursor.getColumnIndex("optin"));

                        // Opt-in is true only when the column text is exactly "1". Any other text
                        // leaves the user opted out.
                        if (opt.equals("1")){
                            isoptin = true;
                        }else{
                            isoptin = false;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A read failure is logged, and the pass continues with whatever fields were
                // filled before it.
                Log.e(TAG, "Error while trying to get data from database " + e.getMessage());
                TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // An empty accountID means the stored row is not initialised. Throwing here reaches
            // the outer catch, which flags the result so the device mapping is reloaded.
            if (dataFromDB.accountID.isEmpty()){
                this.resetDevicemapIntoDB = true;
                throw new Exception("Must reload devicemapping");
            }

            // This runs before the opt-in check, so the mapping gets its hashes and userHash even
            // when nothing is written.
            Map dt2Save = this.checkdataTosend(dataFromDB, this.deviceMap);

            if (isoptin) {
                // An empty map, for example from an exception at the first comparison, skips every
                // write.
                if (dt2Save.size() > 0){

                    ContentValues values2save = new ContentValues();
                    ContentValues values2update = new ContentValues();

                    // Works on a copy so that removing the two job-time columns leaves the shared
                    // list intact. Those columns are neither snapshotted nor overwritten on the
                    // current row.
                    ArrayList<String> dbfields = new ArrayList<>(TailDMPDb.dbfields);
                    dbfields.remove("updateCollectJobTime");
                    dbfields.remove("updateSendJobTime");

                    // values2save gets a value for every column, while values2update gets only the
                    // columns present in dt2Save. For example, an unchanged brand is stored as ""
                    // in the snapshot and left untouched on the current row.
                    for (int i=0; i<dbfields.size(); i++){
                        if (!dt2Save.containsKey(dbfields.get(i))){//No value for the key: store a default
                            if (i==0){//First column is the user ID
                                // 91553 marks a snapshot row, separate from the current row 9999.
                                // dt2Save never contains this key, so every snapshot gets this id.
                                values2save.put(dbfields.get(i), "91553");
                            }else{
                                values2save.put(dbfields.get(i), "");
                            }
                        }else {
                            String val = "";
                            if (dt2Save.get(dbfields.get(i)) == null) {
                                val = "";
                            } else {
                                val = dt2Save.get(dbfields.get(i)).toString();
                            }
                            values2save.put(dbfields.get(i), val);
                            values2update.put(dbfields.get(i), val);
                        }
                    }

                    // Counts the existing snapshots to decide between a plain insert and replacing
                    // the oldest.
                    String qryCount = "SELECT COUNT(*) FROM tailtargetdata WHERE user_id = 91553";
                    int countRegs = 0;
                    String oldestTimeStp = "";

                    Cursor cursorCount = null;
                    try {
                        cursorCount = db.rawQuery(qryCount, null);
                        cursorCount.moveToFirst();
                        countRegs = cursorCount.getInt(0);
                        cursorCount.close();

                        db.beginTransaction();
                        // For example, a count of 50 inserts and reaches 51. The next pass sees 51
                        // > 50, deletes the oldest and inserts, so the total stays at 51.
                        if (countRegs <= MAX_COLLECTED_DATAITENS){
                            db.insertOrThrow("tailtargetdata", null, values2save);
                            db.update("tailtargetdata", values2update, "user_id = 9999", null);//Update the current record
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }else {
                            //query to select
                            String qrySelectOldest = "SELECT * FROM tailtargetdata WHERE user_id = 91553 ORDER BY lastRequest ASC LIMIT 1";
                            // The oldest snapshot is found by the smallest lastRequest. Its
                            // timestamp alone identifies it for the delete.
                            Cursor cursorSelectOldest = db.rawQuery(qrySelectOldest, null);
                            while (cursorSelectOldest.moveToNext()) {
                                //retrieve the values
                                oldestTimeStp = cursorSelectOldest.getString(cursorSelectOldest.getColumnIndex("lastRequest"));
                            }
                            cursorSelectOldest.close();
                            //Query to Delete this record, and insert the new one
                            String qryExcludeOldest = "DELETE FROM tailtargetdata WHERE user_id = 91553 AND lastRequest = " + oldestTimeStp;
                            //Instead to use the update, we delete the first one added before
                            db.execSQL(qryExcludeOldest);
                            // The delete matched on lastRequest only, so every snapshot sharing
                            // that timestamp was removed before this insert.
                            db.insertOrThrow("tailtargetdata", null, values2save);
                            db.update("tailtargetdata", values2update, "user_id = 9999", null);//Update the current record
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }catch (Exception ex){
                        TailDMPLogger.setMessage(ex, this.classNameHash, this.context.get());
                        Log.e(TAG, "TAsyncCollectData - Error while trying to add values to database");
                    } finally {
                        // A failed insert, update or delete leaves the transaction open; it is
                        // rolled back here.
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                    }

                    // These are the tags read before the update cleared the column.
                    this.collectedTags = dataFromDB.tags;
                    // updateCollectJobTime is read as milliseconds. For example, "600000" at
                    // 12:00:00.000 logs 12:10:00:000. Non-numeric text lands in the outer catch
                    // and flags a reset even though the writes were already committed.
                    long collectJobTimeMs = Integer.parseInt(dataFromDB.updateCollectJobTime);

                    long nowMs = new Date().getTime();
                    Date date = new Date(collectJobTimeMs + nowMs);
                    DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
                    String nextrequest = formatter.format(date);

                    Log.i(TAG, "End of operation, if scheduled, we expect to run next Collect data job at: " + nextrequest );
                }
            }else{
                // Without opt-in nothing is written, "tags" stays empty and no reset is flagged.
                Log.e(TAG, "To Collect data the User must be optin.");
            }
        } catch (Exception e){
            //Falhas
            resultmap.put("resetDevicemapIntoDB", true);
            // The flag set just above asks the caller to reload the device mapping. collectedTags
            // keeps whatever value it had reached.
            Log.e(TAG, "ERROR: Unable to collect Data");
            TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
        } catch (OutOfMemoryError e) {
            // Running out of memory is caught too and flags a reset in the same way.
            Log.e(TAG, e.getMessage());
            resultmap.put("resetDevicemapIntoDB", true);
        }

        resultmap.put("tags", this.collectedTags);
        return resultmap;
    }

    @Override
    protected void onPostExecute(Map map) {
        super.onPostExecute(map);
    }

}
