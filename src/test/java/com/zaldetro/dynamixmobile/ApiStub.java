package com.zaldetro.dynamixmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopapi.ShopApiServer;

/**
 * Runs the API stand-in of stubs/ on the port the test run points the app at, and waits for what
 * the app does on its own threads.
 */
public class ApiStub {

    private static HttpServer server;

    public static void start() throws Exception {
        if (server == null) {
            server = ShopApiServer.start(Integer.getInteger("api.stub.port"), new File("stubs/shopapi/data"));
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Saves the member as signed in, as LoginActivity does.
     */
    public static void signIn(String id, String username) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DynamixMobileUser", Context.MODE_PRIVATE)
                .edit().putString("id", id).putString("username", username).commit();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
