import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import digital.tail.sdk.tail_mobile_sdk.TailDMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A host app's part, run under Robolectric (mvn -q test -Pexample): its Activity sets the library
 * up and calls the jobs against a small server on this machine, which prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    static String serverURL;

    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TailDMP tail = TailDMP.initialize(this);
            tail.deviceMapping.setEndPointURL(serverURL + "/mobile");
            tail.setClientEndPointURL(serverURL + "/client");
            tail.startActivityTracking();
            tail.startBeaconTracking(this);
        }
    }

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("server received " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\n  " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ttl\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        serverURL = "http://127.0.0.1:" + server.getAddress().getPort();

        // The device: tasks run at once, and mobile data is connected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // What the app does later, once the library is set up.
        TailDMP tail = TailDMP.getInstance();
        tail.setOptIn(true);
        tail.setUserEmail("ana@example.com");
        tail.addOrUpdateTags("sports,music");
        tail.collectData();
        tail.addEvent("page", "home");
        shadowOf(Looper.getMainLooper()).idle();
        tail.sendAllData();
        tail.sendEvents();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("user data: " + tail.getUserDataAsMap());
        System.out.println("client data: " + tail.getClientData());
        tail.sendLogs();
        shadowOf(Looper.getMainLooper()).idle();
        tail.stopBeaconTracking();
        tail.stopActivityTracking();
        server.stop(0);
    }
}
