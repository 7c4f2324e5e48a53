package com.zalravex.blueairandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.backend.BackendStandIn;

/**
 * The one runner of every test: the app's own Apache HttpClient 4.5 is loaded as it is, not the
 * legacy org.apache.http classes that android-all carries. The backend stand-in runs before the
 * Application starts, one server for every test.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        BackendStandIn.start();
    }

    /** Waits up to five seconds for work on other threads to make the condition true. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Runs the main looper, its clock moved on by the step each round, until work on other threads makes the condition true. */
    public static void idleUntil(Callable<Boolean> condition, Duration step) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(condition.call());
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(condition, Duration.ofMillis(100));
    }

    /** True while one of the app's Rx workers is running. */
    public static boolean busyWorkers() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Rx")
                && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED));
    }

    /**
     * Lets the app's background work of a test (Rx workers still fetching after its screens end)
     * finish before the next test's app takes over the content provider.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
                Thread.sleep(50);
                quiet = busyWorkers() ? 0 : quiet + 1;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.afterTest(method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").doNotAcquirePackage("standin.backend").build();
    }
}
