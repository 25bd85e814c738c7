/*
 * Rebuilds the device mapping's account id, location, current app and device and carrier details
 * in the background, then saves them through TAsyncUpdateData. The constructor opens the writable
 * database via TailDMPDb. doInBackground gathers values into dataToUpdate in independent try
 * blocks, mirroring some into devmap, so one failing step leaves the other steps' entries in
 * place. onPostExecute saves the map only when a database was obtained and a non-empty accountID
 * was collected.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Keep
class TAsyncReloadDevicemapAndSave extends AsyncTask<Object, Void, Map> {

    private int classNameHash = "TAsyncReloadDevicemapAndSave".hashCode();
    /**
     * Keys are column names handed to TAsyncUpdateData; filled in doInBackground and read in
     * onPostExecute, which decides from it whether to save.
     */
    private Map<String, String> dataToUpdate = new HashMap<String, String>();
    private TailDMPDeviceMapping devmap = null;
    private final WeakReference<Context> context;
    /**
     * Null until doInBackground sets it to an empty list; appExistonList reports false while it is
     * null.
     */
    private ArrayList<String> apps = null;
    private SQLiteDatabase db = null;

    TAsyncReloadDevicemapAndSave(TailDMPDeviceMapping _devmap, Context _context) {

        this.devmap = _devmap;
        this.context = new WeakReference<Context>(_context);

        // If opening the database fails, db stays null and onPostExecute skips the save while the
        // collection still runs.
        try {
            this.db = TailDMPDb.getInstance(context.get()).getWritableDatabase();
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

    }

    // function to parse array to string
    private String arrayListToString(ArrayList al) {

        // Joins each element's toString with commas and drops the trailing one, e.g. [a, b] gives
        // "a,b"; an empty list gives an empty string.
        StringBuilder str = new StringBuilder();
        for (Object val : al) {
            str.append(val.toString() + ",");
        }
        String allApps = "";
        if (str.length() > 0) {
            allApps = str.substring(0, str.length() - 1);
        }

        return allApps;
    }

    /**
     * Linear scan that stops at the first equal entry, so the result is true only when some entry
     * equals val.
     */
    private boolean appExistonList(String val) {

        boolean appexists = false;

        try {
            if (this.apps != null) {
                int len = this.apps.size();
                for (int i = 0; i < len; i++) {
                    String ap = this.apps.get(i);

                    if (ap.equals(val)) {
                        appexists = true;
                        break;
                    } else {
                        appexists = false;
                    }

                }
            }

        } catch (Exception e) {
            Log.e("TAIL-SDK", Log.getStackTraceString(e));
            TailDMPLogger.setMessage(e, classNameHash, this.context);
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        return appexists;
    }

    @Override
    protected Map doInBackground(Object... objects) {

        Log.i("TAIL-SDK", "==>Reolading Device map.");

        // initialize devmap
        try {
            // Builds a fresh mapping only when the constructor was given none.
            if (this.devmap == null) {
                this.devmap = new TailDMPDeviceMapping(context.get());
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        // get accountid (Mandatory)
        try {
            TailDMP_Config config = new TailDMP_Config();
            config.initialize(context.get());

            String reloadedAccId = config.getAccountID();

            // An empty id is thrown here so accountID is never put in the map; a null id fails on
            // isEmpty with the same result, and onPostExecute then refuses to save.
            if (reloadedAccId.isEmpty()) {
                throw new Exception("Unable to Retrieve AccountID");
            }

            devmap.setAccountID(reloadedAccId);
            dataToUpdate.put("accountID", reloadedAccId);

        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        // get Location
        try {
            if (this.devmap != null) {
                // Current and last coordinates get the same values; if a getter fails, the later
                // puts are skipped but earlier ones stay in the map.
                dataToUpdate.put("latitude", devmap.getLatitude().toString());
                dataToUpdate.put("lastLatitude", devmap.getLatitude().toString());
                dataToUpdate.put("longitude", devmap.getLongitude().toString());
                dataToUpdate.put("lastLongitude", devmap.getLongitude().toString());
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        // get currentApp and apps
        PackageManager pm = null;
        try {

            if (pm == null) {
                pm = context.get().getPackageManager();
            }

            ApplicationInfo ai;
            try {
                // Looks up this app's own package; any lookup failure falls back to the name
                // unknown.
                ai = pm.getApplicationInfo(context.get().getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            } catch (final Exception e) {
                ai = null;
            }

            final String currApp = (ai != null ? ai.packageName : "unknown");
            devmap.setCurrentApp(currApp);
            dataToUpdate.put("currentApp", currApp);

            // apps list is left empty
            this.apps = new ArrayList<String>();
            devmap.setApps(this.apps);
            // Stored as an empty string, the same result arrayListToString gives for an empty
            // list.
            dataToUpdate.put("apps", "");

        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }


        // SETING SOME DEVICE VALUES
        try {
            // Build fields are static values of the running device, filled on every run regardless
            // of how the earlier steps went.
            dataToUpdate.put("os", Build.VERSION.RELEASE);
            dataToUpdate.put("brand", Build.BRAND);
            dataToUpdate.put("device", Build.DEVICE);
            dataToUpdate.put("hardware", Build.HARDWARE);
            dataToUpdate.put("manufacturer", Build.MANUFACTURER);
            dataToUpdate.put("model", Build.MODEL);
            dataToUpdate.put("product", Build.PRODUCT);
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        // Get Carrier Name
        try {
            TelephonyManager telmanager = (TelephonyManager) context.get().getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = "";
            // carrierName is added only when the telephony service was returned.
            if (telmanager != null) {
                carrierName = telmanager.getNetworkOperatorName();
                dataToUpdate.put("carrierName", carrierName);
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
        }

        return dataToUpdate;
    }

    @Override
    protected void onPostExecute(Map s) {
        super.onPostExecute(s);
        try {
            // Saves only when the constructor obtained a database and something was collected; a
            // missing or empty accountID is thrown and logged instead of saving.
            if (this.db != null && dataToUpdate.size() > 0) {

                String accID = dataToUpdate.get("accountID");
                if (accID != null) {
                    if (accID.isEmpty()) {
                        throw new Exception("Unable to reload devicemap and save into db without an accountID");
                    }
                } else {
                    throw new Exception("Unable to reload devicemap and save into db without an accountID");
                }

                // save the reloaded data
                TAsyncUpdateData update = new TAsyncUpdateData(db, this.context.get());
                // The same map returned by doInBackground is handed on for the actual write.
                update.execute(dataToUpdate);
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", e.getMessage());
        }


    }

}
