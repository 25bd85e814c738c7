package digital.tail.sdk.tail_mobile_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sets the library up as an app does, against a local server that records what it receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class TailTestBase {

    protected Application app;
    protected TailDMP tail;
    protected HttpServer server;
    protected String url;
    protected final List<String> received = Collections.synchronizedList(new ArrayList<>());
    protected volatile int status = 200;
    protected volatile String answer = "";

    @Before
    public void setUpLibrary() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setStatic(TailDMP.class, "instance", null);
        setStatic(TailDMPDb.class, "instance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile";
        app = RuntimeEnvironment.getApplication();
        network(false, true);
        tail = TailDMP.initialize(app);
        tail.deviceMapping.setEndPointURL(url);
        idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
        TailDMPDb.getInstance(app).close();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The device's networks: Wi-Fi and mobile data, each connected or not. */
    protected void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(cm).setActiveNetworkInfo(wifi ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                : mobile ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a query returns, each as column to value. */
    protected List<Map<String, String>> rows(String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor c = TailDMPDb.getInstance(app).getdatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    protected Map<String, String> mainRow() {
        return rows("SELECT * FROM tailtargetdata WHERE user_id = 9999").get(0);
    }

    protected List<Map<String, String>> history() {
        return rows("SELECT * FROM tailtargetdata WHERE user_id = 91553");
    }
}
