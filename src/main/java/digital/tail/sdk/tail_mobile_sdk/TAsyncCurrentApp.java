/*
 * Looks up the host app's package through PackageManager in the background and returns its package
 * name. Any lookup failure, including running out of memory, returns "unknown" instead of
 * throwing.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;

@Keep
class TAsyncCurrentApp extends AsyncTask<Void, Void, String> {

    private int classNameHash = "TAsyncCurrentApp".hashCode();

    private final WeakReference<Context> context;

    public TAsyncCurrentApp(Context _context) {
        // Keeps the context exactly as passed, held weakly, and takes the application context only
        // when the task runs.
        this.context = new WeakReference<Context>(_context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        String id;
        try {
            PackageManager pm = this.context.get().getApplicationContext().getPackageManager();

            // Package name of the host app
            ApplicationInfo ai;
            try {
                // Flags 0 asks for no extra metadata. Only packageName is read from the result.
                ai = pm.getApplicationInfo(this.context.get().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                ai = null;
            } catch (Exception e){
                ai = null;
            }

            if (ai == null) {
                id = "unknown";
            } else {
                id = ai.packageName;
            }

        } catch (Exception e){
            // Reached if the context has been collected or the package manager fails, and the
            // failure is logged.
            TailDMPLogger.setMessage(e, this.classNameHash, this.context.get());
            id = "unknown";
        } catch (OutOfMemoryError e) {
            Log.e("TAIL-SDK", "Warning! App runing out of memory!");
            id = "unknown";
        }
        return id;
    }

}
