package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

/** J17 crash report: G's uncaught-exception handler posts /CatchException/, then exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** Lets everything but System.exit, whose status it keeps, so G's handler can run to its end in the test JVM. */
    private static final class NoExit extends SecurityManager {
        final AtomicInteger status = new AtomicInteger(-100);

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            status.set(code);
            throw new SecurityException("exit " + code + " blocked by the test");
        }
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServerBeforeTheAppExits() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash in a worker thread");
        }, "crashing");
        NoExit noExit = new NoExit();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(noExit);
        try {
            crashing.start(); // G's handler, installed by G.onCreate, takes the uncaught exception
            crashing.join(15000);
        } finally {
            if (!crashing.isAlive()) System.setSecurityManager(before); // else its exit could still come
        }
        assertFalse(crashing.isAlive());
        assertEquals(1, noExit.status.get());
        List<Map<String, String>> reports = StubServer.caughtExceptions();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).get("error").contains("IllegalStateException: crash in a worker thread"));
        assertEquals("MQ==", reports.get(0).get("accountId"));
    }
}
