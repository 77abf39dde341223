/*
 * Tests QueuedTask, which runs a ServerAction and hands the resulting ServerResponse to a
 * ResponseCallback once the main looper runs. Callback gathers responses in a synchronized list,
 * so the test thread can read what was added during looper idling. action() turns a Runnable into
 * a ServerAction that returns a new ServerResponse. The tests show that plain execute() runs tasks
 * one after another in submission order, that a thrown exception becomes an error response, and
 * that a task left queued too long fails without running.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvivan.dockandshare.Models.ServerResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class QueuedTaskTest {

    private static class Callback extends QueuedTask.ResponseCallback {
        final List<ServerResponse> responses = Collections.synchronizedList(new ArrayList<ServerResponse>());

        @Override
        public void onComplete(ServerResponse resp) {
            responses.add(resp);
        }

        @Override
        public String getSourceId() {
            return "QueuedTaskTest";
        }
    }

    private static QueuedTask.ServerAction action(final Runnable body) {
        return new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                body.run();
                return new ServerResponse();
            }
        };
    }

    @Test
    public void serialTasksRunInOrderAndFailuresBecomeErrorResponses() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        Callback callback = new Callback();
        // All five tasks append their index to a shared list, so their run order can be compared
        // with the order they were submitted.
        for (int i = 0; i < 5; i++) {
            final int n = i;
            new QueuedTask(action(new Runnable() {
                public void run() {
                    order.add(n);
                }
            }), callback).execute();
        }
        // This action throws. The callback's sixth response must then be a failure with errorCode
        // -1 that keeps the IllegalStateException.
        new QueuedTask(new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                throw new IllegalStateException("boom");
            }
        }, callback).execute();
        // This task has no callback and only opens the latch. Because tasks run serially, its run
        // means every earlier task has run.
        new QueuedTask(action(new Runnable() {
            public void run() {
                done.countDown();
            }
        }), null).execute();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), order);
        // Responses are delivered through the main looper, so it is idled before counting: five
        // successes, then the failure at index 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, callback.responses.size());
        assertTrue(callback.responses.get(0).success());
        ServerResponse failed = callback.responses.get(5);
        assertFalse(failed.success());
        assertEquals(-1, failed.getErrorInfo().errorCode);
        assertTrue(failed.getErrorInfo().exception instanceof IllegalStateException);
    }

    @Test
    public void aTaskQueuedForTwentySecondsFailsWithoutRunning() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ran = {false};
        // The first task blocks the serial queue for up to 10 s until release is counted down, so
        // the next task stays queued meanwhile.
        new QueuedTask(action(new Runnable() {
            public void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }), null).execute();
        Callback callback = new Callback();
        QueuedTask late = new QueuedTask(action(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        }), callback).execute();
        new QueuedTask(action(new Runnable() {
            public void run() {
                done.countDown();
            }
        }), null).execute();

        // Back-date the moment the waiting task was queued instead of waiting 20 s.
        Field queuedAt = QueuedTask.class.getDeclaredField("queuedAt");
        queuedAt.setAccessible(true);
        // queuedAt is set 20000 ms in the past while the queue is still blocked. Releasing the
        // first task afterwards lets the late task reach its turn already 20 s old.
        queuedAt.set(late, new Date(System.currentTimeMillis() - 20000L));
        release.countDown();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The late task's body never ran. Its single response carries ERROR_TIMEOUT and a
        // TimeoutException instead.
        assertFalse(ran[0]);
        assertEquals(1, callback.responses.size());
        ServerResponse response = callback.responses.get(0);
        assertEquals(ServerResponse.ErrorInfo.ERROR_TIMEOUT, response.getErrorInfo().errorCode);
        assertTrue(response.getErrorInfo().exception instanceof TimeoutException);
    }
}
