package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Fills in the request context of a call on a managed object before it is sent.
 */
public interface ManagedObjectContextHandler {

   /**
    * Adds to the request context what the call needs, e.g. its sign info.
    *
    * @param reqContext the context sent with the call
    * @param invCtx the call's target and method
    */
   void handle(RequestContextImpl reqContext, InvocationContext invCtx);
}
