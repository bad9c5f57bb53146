package com.lorvera.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.stubs.LorveraAdServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in ad server on a free loopback port for a test and points the SDK at it.
 */
public class StandInServer extends ExternalResource {

    public LorveraAdServer server;

    @Override
    protected void before() throws Throwable {
        server = LorveraAdServer.start(0, Paths.get("stubs/ads.properties"));
        LorveraConstant.serverUrl = server.baseUrl();
    }

    @Override
    protected void after() {
        LorveraConstant.serverUrl = null;
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
