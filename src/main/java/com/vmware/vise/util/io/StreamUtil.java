package com.vmware.vise.util.io;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream helpers.
 */
public final class StreamUtil {

   private static final Log _logger = LogFactory.getLog(StreamUtil.class);

   private StreamUtil() {
   }

   /**
    * Closes the given stream, ignoring null and logging a failure instead of throwing it.
    *
    * @param closeable the stream to close, may be null
    */
   public static void close(@Nullable Closeable closeable) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         _logger.debug("Failed to close " + closeable, e);
      }
   }
}
