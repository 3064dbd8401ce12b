package com.vmware.vise.vim.connections;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.vmomi.client.ext.ServerEndpointProvider;
import com.vmware.vise.vim.vmafd.VmAfDataProvider;
import com.vmware.vise.vim.vmafd.impl.VmAfClientBasedVmAfDataProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Server Endpoint Provider that looks up the domain controller of the local
 * host and creates the same endpoint URI but with the host replaced by the
 * domain controller's hostname. If no domain controller is available, the
 * default server URI is used.
 */
public class SiteAffinityServerEndpointProvider implements
                                               ServerEndpointProvider {
   private static final Log _logger = LogFactory
         .getLog(SiteAffinityServerEndpointProvider.class);

   /**
    * Lookups slower than 500 ms are logged at warn level; faster ones only at debug.
    */
   private static final long EXECUTION_TIME_THRESHOLD_NANOS = TimeUnit.MILLISECONDS
         .toNanos(500);

   @Nonnull
   private final VmAfDataProvider _vmAfDataProvider;

   @Nullable
   private final SsoDomain _ssoDomain;

   @Nullable
   private final URI _serverUri;

   /**
    * @param serverUri
    *           - the server URI to use by default
    */
   public SiteAffinityServerEndpointProvider(@Nullable URI serverUri) {
      // Defaults to the local SSO domain when none is given.
      this(SsoDomain.getLocal(), serverUri);
   }

   /**
    * @param ssoDomain the ssoDomain to look for the intra-sso domain site
    * @param serverUri - the server URI to use by default
    */
   public SiteAffinityServerEndpointProvider(@Nullable SsoDomain ssoDomain, @Nullable URI serverUri) {
      this(new VmAfClientBasedVmAfDataProvider(), ssoDomain, serverUri);
   }

   /**
    * Constructor
    *
    * @param vmAfDataProvider
    *           - DataProvider for domain controller
    * @param ssoDomain the ssoDomain to look for the intra-sso domain site
    * @param serverUri
    *           - the server URI to use by default
    */
   public SiteAffinityServerEndpointProvider(
         @Nonnull VmAfDataProvider vmAfDataProvider,
         @Nullable SsoDomain ssoDomain,
         @Nullable URI serverUri) {
      Validate.notNull(vmAfDataProvider);
      _vmAfDataProvider = vmAfDataProvider;
      _ssoDomain = ssoDomain;
      _serverUri = serverUri;
   }

   @Override
   public URI getServerEndpoint() {
      _logger.debug("Running getServerEndpoint()");

      long startTime = System.nanoTime();
      // If getAffinitizedUri throws, endTime stays -1 and the elapsed time comes out negative. A
      // failed lookup is therefore never logged as slow, and at debug level it logs a null result.
      long endTime = -1;
      URI result = null;
      try {
         result = getAffinitizedUri();
         endTime = System.nanoTime();
         return result;
      } finally {
         final long elapsedTime = endTime - startTime;
         if (elapsedTime > EXECUTION_TIME_THRESHOLD_NANOS) {
            _logger.warn("getServerEndpoint() took too long: "
                  + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
         } else if (_logger.isDebugEnabled()) {
            _logger.debug("getServerEndpoint() done: " + result);
         }
      }
   }

   /**
    * @return the affinitized URI for the host
    */
   private URI getAffinitizedUri() {

      // The domain controller is always looked up for "localhost". A null SSO domain is passed
      // through to the data provider as is.
      final String domainControllerHostName = _vmAfDataProvider
            .getDomainController("localhost", _ssoDomain);

      if (domainControllerHostName == null || _serverUri == null) {
         _logger.trace("DomainController data or default URI not available. Will not modify URI.");
         // With no domain controller or no default URI, the default URI is returned unchanged.
         return _serverUri;
      }

      final URI siteAffinitizedUri;
      try {
         siteAffinitizedUri = new URI(_serverUri.getScheme(),
            _serverUri.getUserInfo(), domainControllerHostName,
            _serverUri.getPort(), _serverUri.getPath(), _serverUri.getQuery(),
            _serverUri.getFragment());
      } catch (URISyntaxException e) {
         // not supposed to happen
         throw new RuntimeException("Failed to create affinitized URL", e);
      }

      return siteAffinitizedUri;
   }

}
