package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.ValidationUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;

/**
 * Shortcuts for blocking alternatives to non-blocking methods in
 * concurrency utilities.
 */
public final class BlockingUtil {

   /**
    * Waits for the latch to be counted down. Interruptions are ignored.
    * The current thread's interrupted status is set. No
    * {@link InterruptedException} is thrown.
    *
    * @param  latch
    *         The latch to await.
    */
   public static void awaitUninterruptibly(CountDownLatch latch) {
      ValidationUtil.paramsNotNull(latch);

      // The interrupt is only remembered here and re-asserted after the wait ends. Restoring it
      // inside the loop would make the next await() throw at once and spin.
      boolean interruptStatus = false;

      try {
         // Each interrupt restarts the wait. The method returns only once the latch count reaches
         // zero.
         while (true) {
            try {
               latch.await();
               return;
            } catch (InterruptedException ex) {
               interruptStatus = true;
            }
         }
      } finally {
         // This runs on the normal return, so the caller still sees the interrupted status even
         // though the wait went on.
         if (interruptStatus) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Waits for the latch to be counted down or a timeout to occur.
    * An interruption ends the wait and the current thread's interrupted
    * status is restored. No {@link InterruptedException} is thrown.
    *
    * @param  latch
    *         The latch to await.
    *
    * @param  timeout
    *         The maximum time to wait.
    *
    * @param  units
    *         The time unit of the timeout argument.
    *
    * @return <code>true</code> if the latch had been counted down,
    *         <code>false</code> if the waiting time elapsed or the thread
    *         was interrupted.
    *
    * @see java.util.concurrent.CountDownLatch#await(long,
    *      java.util.concurrent.TimeUnit)
    */
   public static boolean await(CountDownLatch latch, long timeout, TimeUnit units) {
      ValidationUtil.paramsNotNull(latch);

      try {
         return latch.await(timeout, units);
      } catch (InterruptedException ex) {
         // Interrupt and timeout both return false. Callers can tell them apart only by checking
         // the thread's interrupted status.
         Thread.currentThread().interrupt();
      }

      return false;
   }

   /**
    * Waits for a condition to be signaled or a timeout to occur.
    * An interruption ends the wait and the current thread's interrupted
    * status is restored. No {@link InterruptedException} is thrown.
    *
    * @param  condition
    *         The condition to await.
    *
    * @param  timeout
    *         The maximum time to wait.
    *
    * @param  units
    *         The time unit of the timeout argument.
    *
    * @return <code>true</code> if the condition had been signaled,
    *         <code>false</code> if the waiting time elapsed or the thread
    *         was interrupted.
    *
    * @see java.util.concurrent.locks.Condition#await(long,
    *      java.util.concurrent.TimeUnit)
    */
   public static boolean await(Condition condition, long timeout, TimeUnit units) {
      ValidationUtil.paramsNotNull(condition);

      try {
         return condition.await(timeout, units);
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }

      return false;
   }

   /**
    * Waits for a computation to finish by retrieving the value of a future,
    * or an execution exception to occur.
    * Interruptions are ignored. The current thread's interrupted status
    * is set. No {@link InterruptedException} is thrown.
    *
    * @see java.util.concurrent.Future#get()
    */
   public static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
      ValidationUtil.paramsNotNull(future);

      boolean interruptStatus = false;

      try {
         while (true) {
            try {
               // ExecutionException and CancellationException propagate unchanged. Only
               // InterruptedException leads to a retry.
               return future.get();
            } catch (InterruptedException ex) {
               interruptStatus = true;
            }
         }
      } finally {
         if (interruptStatus) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Waits for a computation to finish by retrieving a future or an execution
    * exception to occur up to a maximum time.
    * An interruption ends the wait, restores the current thread's interrupted
    * status and returns <code>null</code>. No {@link InterruptedException}
    * is thrown.
    *
    * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
    */
   public static <V> V get(Future<V> future, long timeout, TimeUnit units)
         throws ExecutionException, TimeoutException {
      ValidationUtil.paramsNotNull(future);

      try {
         return future.get(timeout, units);
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }

      // null is also what a completed future with a null value returns. The interrupted status is
      // what distinguishes the two.
      return null;
   }

   /**
    * Sleeps the current thread for the specified time. If the thread is
    * interrupted, its interrupted status is restored.
    *
    * @param time Sleep time, in milliseconds.
    */
   public static void sleep(long time) {
      try {
         // Thread.sleep rejects a negative time with IllegalArgumentException, which is not caught
         // here.
         Thread.sleep(time);
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Sleeps the current thread for the specified amount of time or until
    * the thread is interrupted, ensuring that the specified sleep <b>minimum</b>
    * has been passed.
    *
    * @param  sleepTimeMillis
    *         Time to sleep, in milliseconds.
    *
    * @throws IllegalArgumentException
    *          If the sleep time is less than 1 ms.
    *
    * @throws InterruptedException
    *          If the current thread is interrupted during the sleep.
    */
   public static void sleepUntilTimeElapses(long sleepTimeMillis) throws InterruptedException {
      if (sleepTimeMillis < 1) {
         throw new IllegalArgumentException("sleepTimeMillis must be at least 1 ms.");
      }

      // The deadline is fixed before the first sleep, so the minimum counts from the call and not
      // from when Thread.sleep returns.
      long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(sleepTimeMillis);
      long targetTime = System.nanoTime() + timeoutNanos;

      Thread.sleep(sleepTimeMillis);

      long currentTime = 0;

      // keep sleeping until the target time has actually been reached
      while ((currentTime = System.nanoTime()) < targetTime) {
         // Thread.sleep can return before System.nanoTime reaches the target, so the remainder is
         // slept again.
         timeoutNanos = targetTime - currentTime;
         // For example, 1,500,000 ns left gives 1 ms, and 400,000 ns left gives 0 ms. The 0 ms
         // case sleeps by nanos instead, and the int cast holds because the value is under
         // 1,000,000.
         long timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);

         if (timeoutMillis == 0) {
            Thread.sleep(0, (int)timeoutNanos);
         } else {
            Thread.sleep(timeoutMillis);
         }
      }
   }
}
