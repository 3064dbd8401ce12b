package com.vmware.vise.util.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Keeps track of the thread pools the library creates.
 */
public final class ThreadPoolManager {

   private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

   private final List<ThreadPoolExecutor> _executors = new CopyOnWriteArrayList<ThreadPoolExecutor>();

   private ThreadPoolManager() {
   }

   /**
    * @return the process-wide instance
    */
   public static ThreadPoolManager getInstance() {
      return INSTANCE;
   }

   /**
    * Registers an executor.
    *
    * @param executor the executor to keep
    * @throws IllegalArgumentException when the executor is null
    */
   public void register(ThreadPoolExecutor executor) {
      if (executor == null) {
         throw new IllegalArgumentException("executor is null");
      }
      _executors.add(executor);
   }
}
