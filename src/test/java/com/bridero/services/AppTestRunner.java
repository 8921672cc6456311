package com.bridero.services;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric creates the app's Application again for every test in one process, where a device
 * creates it once; BrideroAnalytics installs Picasso's process-wide singleton there. After each
 * test the singleton is cleared, as a new process would have it. The backend stand-in is one server
 * for the whole run, so its classes load outside Robolectric's per-configuration sandboxes.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.").build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            finishBackgroundWork();
            try {
                Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                singleton.set(null, null);
                // DatabaseHelper's shared instance holds the database of this test's data directory.
                Field helper = DatabaseHelper.class.getDeclaredField("instance");
                helper.setAccessible(true);
                helper.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(method);
        }

        /**
         * The test's AsyncTasks still running end now, and what they post to the main thread runs
         * in this test (a process ends with its app), not in the next test's app.
         */
        private static void finishBackgroundWork() {
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            long end = System.currentTimeMillis() + 5000;
            do {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
