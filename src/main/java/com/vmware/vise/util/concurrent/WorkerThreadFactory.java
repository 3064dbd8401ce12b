package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named after a common prefix: name-1, name-2 and so on.
 */
public class WorkerThreadFactory implements ThreadFactory {

   private final String _name;
   private final AtomicInteger _count = new AtomicInteger();

   /**
    * @param name the prefix of the thread names
    */
   public WorkerThreadFactory(String name) {
      _name = name;
   }

   /**
    * @param runnable the task the thread runs
    * @return a new daemon thread
    */
   @Override
   public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, _name + "-" + _count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
