package com.vmware.vise.vim.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Settings of the library: defaults in code, each overridable by a System property of its name.
 */
public final class Config {

   /**
    * Size of the HTTP connection pool to the SSO admin service.
    */
   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO =
         PropertyUtil.getIntProperty((Properties) null, "VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO", 20);

   /**
    * Socket timeout of the SSO admin service connections, in ms.
    */
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_SSO =
         PropertyUtil.getIntProperty((Properties) null, "VMOMI_HTTP_SOCKET_TIMEOUT_SSO", 120000);

   /**
    * Connection timeout of the SSO admin service connections, in ms.
    */
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SSO =
         PropertyUtil.getIntProperty((Properties) null, "VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SSO", 30000);

   /**
    * How long located SSO servers are cached, in ns.
    */
   public static final long SSO_CACHE_REFRESH_INTERVAL_IN_NANOS =
         PropertyUtil.getLongProperty((Properties) null, "SSO_CACHE_REFRESH_INTERVAL_IN_NANOS",
               TimeUnit.MINUTES.toNanos(10));

   private Config() {
   }
}
