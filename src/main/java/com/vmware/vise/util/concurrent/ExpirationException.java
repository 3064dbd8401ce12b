package com.vmware.vise.util.concurrent;

import java.util.concurrent.CancellationException;

/**
 * At the moment of query or invocation of a future it has expired and
 * cannot produce a non-expired result anymore.
 *
 * @see java.util.concurrent.CancellationException
 */
public class ExpirationException extends CancellationException {

   /**
    * Keep this value unchanged, or previously serialized instances will no longer deserialize.
    */
   private static final long serialVersionUID = 1L;

}
