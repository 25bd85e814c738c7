package digital.tail.sdk.tail_mobile_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Stores an error raised inside the SDK: a row in tailtargeterror and its id appended to the
 * main row's errorList. Without a context the error is only written to the log.
 */
@Keep
class TailDMPLogger {

    /** The callers hand in a Context, a WeakReference to one, or null. */
    static void setMessage(Throwable error, int classNameHash, Object from) {
        try {
            Object held = from instanceof WeakReference ? ((WeakReference<?>) from).get() : from;
            Context context = (Context) held;
            String stacktrace = Log.getStackTraceString(error);
            Log.e("TAIL-SDK", stacktrace);
            if (context == null) {
                return;
            }
            String errorHashId = Integer.toHexString((classNameHash + stacktrace).hashCode());

            ContentValues values = new ContentValues();
            values.put("error_id", classNameHash);
            values.put("cause", String.valueOf(error));
            values.put("errorHashId", errorHashId);
            values.put("stacktrace", stacktrace);
            new TAsyncSaveErrorMessage(context).execute(values);
            new TAsyncSaveErrorList(context, errorHashId).execute(new HashMap<String, String>());
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Unable to store the error: " + e.getMessage());
        }
    }
}
