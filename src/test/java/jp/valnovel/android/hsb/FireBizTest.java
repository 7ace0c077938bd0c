/*
 * Plain JUnit tests of FireBiz's queue: tasks sent with sendTask run one after another in the
 * order sent, and sendFreeTask, sent last, must not overtake them. A latch counted down by the
 * final task is awaited for up to ten seconds, so a stall fails the test instead of hanging it.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jp.valnovel.android.hsb.biz.FireBiz;

/** The fire tool's task runner: tasks are handled one at a time in the order sent, and the free task ends it last. */
public class FireBizTest {

    @Test
    public void tasksAreHandledInTheOrderSentBeforeTheFreeTask() throws InterruptedException {
        FireBiz biz = new FireBiz();
        // Synchronized because the tasks add to it from FireBiz's side while the test thread reads
        // it.
        List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
        List<Integer> sent = new ArrayList<Integer>();
        CountDownLatch last = new CountDownLatch(1);
        for (int i = 0; i < 100; i++) {
            final int n = i;
            sent.add(n);
            biz.sendTask(() -> handled.add(n));
        }
        biz.sendTask(last::countDown);
        // FireActivity.onDestroy sends its last save, then this: the save must not be overtaken.
        biz.sendFreeTask();
        assertTrue("a task sent before the free task was never handled", last.await(10, TimeUnit.SECONDS));
        // Compared only after the latch opens: since tasks run in order, every earlier task has
        // added its number by then, so 0 to 99 must appear once each, in order.
        assertEquals(sent, handled);
    }

    @Test
    public void aTaskThatFailsDoesNotStopTheTasksAfterIt() throws InterruptedException {
        FireBiz biz = new FireBiz();
        CountDownLatch last = new CountDownLatch(1);
        biz.sendTask(() -> {
            throw new RuntimeException("camera in use");
        });
        // Sent after the failing task, so reaching it shows the queue went on past the exception.
        biz.sendTask(last::countDown);
        biz.sendFreeTask();
        assertTrue("the task after a failing one was never handled", last.await(10, TimeUnit.SECONDS));
    }
}
