/*
 * Working replacement of an outside library (VMOMI client): the extra face of every stub.
 */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Implemented by every stub a client makes, beside the managed object's interface.
 */
public interface Stub {

   /** Sets the request context that travels with this stub's later calls. */
   void _setRequestContext(RequestContextImpl context);
}
