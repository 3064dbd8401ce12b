/*
 * Tests BlockingUtil's wait helpers against a latch, a future and a condition. The uninterruptible
 * forms keep waiting through a pending interrupt and set the flag again afterwards. The timed
 * forms give false or null on interrupt instead of throwing, and report a timeout by return value
 * or TimeoutException. Each test checks and clears the interrupt flag itself with
 * Thread.interrupted.
 */
package com.vmware.vise.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlockingUtilTest {

   private final CountDownLatch _latch = new CountDownLatch(1);
   private final CompletableFuture<String> _future = new CompletableFuture<>();

   @AfterEach
   void clearInterrupt() {
      // Clears any interrupt a test left set, since JUnit may run the next test on the same
      // thread.
      Thread.interrupted();
   }

   @Test
   void uninterruptibleFormsWaitThroughAnInterrupt() throws Exception {
      // The task releases the latch and completes the future only after 200 ms, so the main thread
      // reaches its wait with the interrupt already set.
      CompletableFuture.runAsync(() -> {
         BlockingUtil.sleep(200);
         _latch.countDown();
         _future.complete("done");
      });
      Thread.currentThread().interrupt();
      BlockingUtil.awaitUninterruptibly(_latch);
      assertEquals(0, _latch.getCount());
      assertTrue(Thread.interrupted());
      Thread.currentThread().interrupt();
      assertEquals("done", BlockingUtil.getUninterruptibly(_future));
      assertTrue(Thread.interrupted());
   }

   @Test
   void timedFormsReturnOnTimeoutAndOnInterrupt() throws Exception {
      assertFalse(BlockingUtil.await(_latch, 10, TimeUnit.MILLISECONDS));
      assertThrows(TimeoutException.class, () -> BlockingUtil.get(_future, 10, TimeUnit.MILLISECONDS));
      // With the interrupt pending, the ten-second waits end at once with false or null, and the
      // flag is still set afterwards.
      Thread.currentThread().interrupt();
      assertFalse(BlockingUtil.await(_latch, 10, TimeUnit.SECONDS));
      assertNull(BlockingUtil.get(_future, 10, TimeUnit.SECONDS));
      assertFalse(BlockingUtil.await(new ReentrantLock().newCondition(), 10, TimeUnit.SECONDS));
      assertTrue(Thread.interrupted());
   }

   @Test
   void sleepUntilTimeElapsesSleepsAtLeastTheTime() throws InterruptedException {
      long start = System.nanoTime();
      BlockingUtil.sleepUntilTimeElapses(20);
      // Elapsed time is measured with nanoTime, so at least 20 ms must have passed; zero is
      // rejected.
      assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(20));
      assertThrows(IllegalArgumentException.class, () -> BlockingUtil.sleepUntilTimeElapses(0));
   }
}
