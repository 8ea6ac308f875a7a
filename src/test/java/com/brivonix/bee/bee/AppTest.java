package com.brivonix.bee.bee;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.main.Config;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import server.StandInServer;

/** Base of the app's tests: the stand-in server at its first state and the app's statics cleared. */
@RunWith(BeeTestRunner.class)
public abstract class AppTest {

    /** Threads alive when the test began, such as a countdown left by an earlier test. */
    private static Set<Thread> earlier = Collections.emptySet();

    @Before
    public void resetServerAndApp() throws Exception {
        earlier = Thread.getAllStackTraces().keySet();
        StandInServer.reset();
        Config.userid = 0;
        Config.LoginInfo = new UserInfo();
        Config.defaultSchool = 0;
        Config.lastgetstore = 0;
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's worker threads (named Thread-N) started in this test have ended and their replies are handled. */
    public static void afterWorkers() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Thread-") && !earlier.contains(thread)));
    }
}
