/*
 * Working replacement of an outside library (VMOMI client): the hook that decides on retries.
 */
package com.vmware.vim.vmomi.client.ext;

/**
 * Asked by the client when a call fails, whether to send the call again.
 */
public interface RequestRetryCallback {

   /**
    * @param e the call's fault
    * @param ctx the failed call
    * @param attemptCount the number of the attempt that failed, counted from 1
    * @return true to send the call again
    */
   boolean retry(Exception e, InvocationContext ctx, int attemptCount);
}
