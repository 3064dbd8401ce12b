package com.vmware.vise.vim.security.sso;

import com.google.common.collect.ImmutableSet;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sso.version.version3_5;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.connections.SiteAffinityServerEndpointProvider;
import com.vmware.vise.vim.lookup.LookupUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Contains information about SSO servers.
 */
public final class SsoServerInfo {

   private static final String WEBSSO_URL_PATTERN =
         "/websso/SAML2/SSOSSL?RelyingPartyEntityId=";
   private static final String SCHEME_END  = "://";
   private static final String PORT_DELIMETER = ":";

   private final SsoDomain _ssoDomain;

   private final String _primaryAdminAppUrl;
   private final String _primaryStsUrl;
   private final URI    _primaryStsUri;
   private final boolean _primaryStsHasVcTrustsCapability;
   private final String _primaryMetadataUrl;

   private final Set<String> _allAdminAppUrls;
   private final Set<StsServerInfo> _allStsServerInfos;
   private final Set<String> _allMetadataUrls;

   private final KeyStore _keyStore;
   private final X509Certificate _stsSslCertificate;
   private final X509Certificate _adminAppSslCertificate;
   private final X509Certificate _metadataSslCertificate;
   private final Class<?> _vmodlVersion;

   /**
    * Only the domain is required here. Every URL, trust and certificate field may be null. The
    * VMODL version falls back to version3_5 when none was set.
    */
   private SsoServerInfo(Builder builder) {

      Validate.notNull(builder.ssoDomain);

      _ssoDomain = builder.ssoDomain;
      _primaryAdminAppUrl = builder.adminAppUrl;
      _primaryStsUrl = builder.stsUrl;
      // URI.create throws IllegalArgumentException on a malformed STS URL, so a bad URL makes
      // getInstance fail instead of producing an instance.
      _primaryStsUri = _primaryStsUrl != null ? URI.create(_primaryStsUrl) : null;
      _primaryStsHasVcTrustsCapability = builder.stsHasVcTrustsCapability;
      _keyStore =  builder.keyStore;
      _stsSslCertificate = builder._stsSslCertificate;
      _adminAppSslCertificate = builder._adminAppSslCertificate;
      _metadataSslCertificate = builder._metadataSslCertificate;
      _primaryMetadataUrl = builder.metadataUrl;
      _vmodlVersion =
         builder.vmodlVersion != null ? builder.vmodlVersion : version3_5.class;

      // A null or empty set falls back to a one-element set holding the primary URL. That element
      // is null when no primary was set, so callers may see a set containing null.
      if (builder.allAdminAppUrls != null && builder.allAdminAppUrls.size() > 0) {
         _allAdminAppUrls = ImmutableSet.copyOf(builder.allAdminAppUrls);
      } else {
         _allAdminAppUrls = Collections.singleton(_primaryAdminAppUrl);
      }
      
      if (builder.allStsServerInfos != null && builder.allStsServerInfos.size() > 0) {
         _allStsServerInfos = ImmutableSet.copyOf(builder.allStsServerInfos);
      } else {
         // Unlike the admin and metadata sets, the STS set falls back to empty. It can therefore
         // be empty while getStsUrl is non-null.
         _allStsServerInfos = Collections.emptySet();
      }
      
      if (builder.allMetadataUrls != null && builder.allMetadataUrls.size() > 0) {
         _allMetadataUrls = ImmutableSet.copyOf(builder.allMetadataUrls);
      } else {
         _allMetadataUrls = Collections.singleton(_primaryMetadataUrl);
      }
   }

   /**
    * Returns the SSO domain.
    */
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   /**
    * Returns the SSO admin app URL. Will be in the form
    * https://@sso-host@:@port@/admin/services.wsdl/.
    */
   public String getAdminAppUrl() {
      return _primaryAdminAppUrl;
   }
   
   /**
    * Returns all the SSO admin app URLs.
    * 
    * @return set of admin app URLs
    */
   public Set<String> getAllAdminAppUrls() {
      return _allAdminAppUrls;
   }

   /**
    * Returns the SSO metadata URL. Will be in the form
    * https://@sso-host@:@port@/websso/SAML2/Metadata/.
    */
   public String getMetadataUrl() {
      return _primaryMetadataUrl;
   }

   /**
    * Returns all SSO metadata URLs
    * 
    * @return set of metadata URLs
    */
   public Set<String> getAllMetadataUrls() {
      return _allMetadataUrls;
   }

   /**
    * Returns the STS URL. Will be in the form https://@sso-host@:@port@/sts/service/.
    */
   public String getStsUrl() {
      return _primaryStsUrl;
   }
   
   public Set<StsServerInfo> getAllStsServerInfos() {
      return _allStsServerInfos;
   }

   /**
    * Returns the STS URL in URI format. Will be in the form
    * https://sso-host:port/sts/service/.
    */
   public URI getStsUri() {
      return _primaryStsUri;
   }
   
   /**
    * Returns true if STS it has vc trusts capabilities, false otherwise.
    * @return this
    */
   public boolean stsHasVcTrustsCapability() {
     return _primaryStsHasVcTrustsCapability;
   }

   /**
    * Returns the keystore.
    */
   public KeyStore getKeyStore() {
      return _keyStore;
   }

   /**
    * Returns the STS SSL endpoint certificate.
    */
   public X509Certificate getSslCertificate() {
      return getStsSslCertificate();
   }

   /**
    * Returns the STS SSL endpoint certificate.
    */
   public X509Certificate getStsSslCertificate() {
      return _stsSslCertificate;
   }
   
   /**
    * Returns the Admin App SSL endpoint certificate.
    */
   public X509Certificate getAdminAppSslCertificate() {
      return _adminAppSslCertificate;
   }

   /**
    * Returns the SSO metadata SSL endpoint certificate.
    */
   public X509Certificate getMetadataSslCertificate() {
      return _metadataSslCertificate;
   }

   /**
    * Returns the VMODL version to use to communicate with the SSO endpoint.
    */
   public Class<?> getVmodlVersion() {
      return _vmodlVersion;
   }

   /**
    * Equality looks only at the primary STS URL. Infos that differ in every other field are equal,
    * and two infos with null STS URLs are equal.
    */
   @Override
   public boolean equals(Object that) {
      if (this == that) {
         return true;
      }

      if (!(that instanceof SsoServerInfo)) {
         return false;
      }

      // Just equal the STS URLs to avoid overhead of a complete match.
      return StringUtils.equals(_primaryStsUrl, ((SsoServerInfo) that).getStsUrl());
   }

   /**
    * Hashes the primary STS URL alone, as {@link #equals(Object)} compares it alone.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(_primaryStsUrl);
   }

   /**
    *  SSO server which is 'closest' to the 'remote' endpoint can be used for
    * determining the affine address of web sso endpoint
    * @param resource relying party entity id
    * @return webSsoSignOnUrl
    * @throws MalformedURLException
    * @throws URISyntaxException
    */
   public String getWebSsoAddress(String resource)
         throws MalformedURLException, URISyntaxException {
      StringBuilder builder = new StringBuilder();

      // Throws MalformedURLException when the metadata URL is null or malformed.
      URL metadataUrl = new URL(getMetadataUrl());
      SiteAffinityServerEndpointProvider endpointProvider = new SiteAffinityServerEndpointProvider(
            SsoDomain.getLocal(), metadataUrl.toURI());

      // Only the host comes from the site-affinity provider. Protocol and port are kept from the
      // metadata URL.
      URI url = endpointProvider.getServerEndpoint();
      String remoteHostName = url.getHost();

      builder.append(metadataUrl.getProtocol()).append(SCHEME_END);
      builder.append(remoteHostName);

      // getPort returns -1 when the URL has no explicit port. In that case no port is written and
      // the scheme default applies.
      if (metadataUrl.getPort() != -1) {
         builder.append(PORT_DELIMETER).append(metadataUrl.getPort());
      }

      builder.append(WEBSSO_URL_PATTERN).append(resource);
      return builder.toString();
   }

   @Override
   public String toString()
   {
      return "adminAppUrl: " + _primaryAdminAppUrl + ", " +
             "stsUrl: " + _primaryStsUrl + ", " +
             "metadataUrl: " + _primaryMetadataUrl + ", " +
             "vmodlVersion: " + _vmodlVersion;
   }

   /**
    * Produces an extended string representation of this instance.
    * @return
    */
   public String toExtendedString()
   {
      return toString() + ", allStsServerInfos: " + _allStsServerInfos +
       ", allAdminAppUrls: " + _allAdminAppUrls + ", allMetadataUrls: " + _allMetadataUrls;
   }

   /**
    * Builder for {@code SsoServerInfo}
    */
   public static class Builder {

      private final static String STS_PATH = "/sts/STSService";
      private final static String METADATA_PATH = "/websso/SAML2/Metadata";

      public SsoDomain ssoDomain;
      public String adminAppUrl;
      public String stsUrl;
      public boolean stsHasVcTrustsCapability;
      public KeyStore keyStore;
      public String metadataUrl;
      public Class<?> vmodlVersion;
      public String adminAppSslTrust;
      public String stsSslTrust;
      public String metadataSslTrust;

      public Set<String> allAdminAppUrls;
      public Set<StsServerInfo> allStsServerInfos;
      public Set<String> allMetadataUrls;

      private X509Certificate _adminAppSslCertificate;
      private X509Certificate _stsSslCertificate;
      private X509Certificate _metadataSslCertificate;

      public Builder ssoDomain(SsoDomain ssoDomain) {
         Validate.notNull(ssoDomain);
         this.ssoDomain = ssoDomain;
         return this;
      }

      /**
       * Deriving SSO server endpoints (admin, STS, metadata) from {@code Endpoint}s.
       * 
       * The first time encountering an endpoint of a given type will make the
       * endpoint the primary for this info.
       * 
       * @param endpoints
       * @param capabilities
       * @return {@code Builder}
       */
      public Builder addEndpoints(@Nullable ServiceRegistration.Endpoint[] endpoints,
         @Nullable Set<String> capabilities) {
         // A primary is assigned only while its field is still null. The first endpoint of each
         // type with a non-null URL therefore wins, across repeated calls too, and values assigned
         // directly to the public fields beforehand are kept. Each endpoint that gets past the
         // null-URL check reads getSslTrust()[0], so it needs at least one trust entry or an
         // exception is thrown.
         if (endpoints == null || endpoints.length == 0) {
            return this;
         }
         for (ServiceRegistration.Endpoint endpoint : endpoints) {
            switch (endpoint.getEndpointType().getType()) {
            case SsoConstants.SSO_ADMIN_ENDPOINT_TYPE: {
               URI url = endpoint.getUrl();
               if (url == null) {
                  // This continue applies to the enclosing for loop and skips the endpoint
                  // entirely. Nothing is added to the all-URLs set.
                  continue;
               }
               if (adminAppUrl == null) {
                  adminAppUrl = url.toString();
                  adminAppSslTrust = endpoint.getSslTrust()[0];
               }
               if (allAdminAppUrls == null) {
                  allAdminAppUrls = new LinkedHashSet<String>();
               }
               allAdminAppUrls.add(url.toString());
               break;
            }

            case SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE: {
               URI url = endpoint.getUrl();
               if (url == null) {
                  continue;
               }
               String sslTrust = endpoint.getSslTrust()[0];
               if (stsUrl == null) {
                  stsUrl = url.toString();
                  stsSslTrust = sslTrust;
                  // The same capabilities set is applied to every endpoint in this call. The
                  // "VC-trusts" flag is recorded only for the first STS endpoint.
                  stsHasVcTrustsCapability = capabilities != null
                     && capabilities.contains(LookupUtil.CAPABILITY_NAME__VC_TRUSTS);
               }
               StsServerInfo stsServerInfo =
                  StsServerInfo.builder(url).sslTrust(sslTrust)
                     .capabilities(capabilities).build();
               if (allStsServerInfos == null) {
                  // LinkedHashSet keeps insertion order, so the set lists endpoints in the order
                  // they were added.
                  allStsServerInfos = new LinkedHashSet<>();
               }
               allStsServerInfos.add(stsServerInfo);
               break;
            }

            case SsoConstants.WEBSSO_ENDPOINT_TYPE: {
               URI url = endpoint.getUrl();
               if (url == null) {
                  continue;
               }
               if (metadataUrl == null) {
                  metadataUrl = url.toString();
                  metadataSslTrust = endpoint.getSslTrust()[0];
               }
               if (allMetadataUrls == null) {
                  allMetadataUrls = new LinkedHashSet<String>();
               }
               allMetadataUrls.add(url.toString());
               break;
            }
            }
         }
         return this;
      }

      /**
       * The metadata fallback must run before certificate parsing. Only then does
       * metadataSslTrust, copied from the STS trust, match stsSslTrust and reuse the STS
       * certificate. Identical trust strings share one parsed certificate instead of being parsed
       * again.
       */
      public SsoServerInfo getInstance() throws UnsupportedEncodingException,
         CertificateException {

         // The fallback is used only when no web SSO endpoint was seen but an STS URL exists. With
         // neither present, both metadata values stay null.
         if ((metadataUrl == null) && (stsUrl != null)) {
            // fall back on STS URL-based guess
            metadataUrl = stsUrl.replace(STS_PATH, METADATA_PATH);
            metadataSslTrust = stsSslTrust;
         }

         if (stsSslTrust != null) {
            _stsSslCertificate = (X509Certificate) CertificateUtil
               .generateCertificate(stsSslTrust);
         }

         if (adminAppSslTrust != null) {
            // Reuse depends on exact string equality of the trust values. The same certificate
            // encoded differently is parsed separately.
            if (adminAppSslTrust.equals(stsSslTrust)) {
               _adminAppSslCertificate = _stsSslCertificate;
            } else {
               _adminAppSslCertificate = (X509Certificate) CertificateUtil
                  .generateCertificate(adminAppSslTrust);
            }
         }
         if (metadataSslTrust != null) {
            if (metadataSslTrust.equals(stsSslTrust)) {
               _metadataSslCertificate = _stsSslCertificate;
            } else if (metadataSslTrust.equals(adminAppSslTrust)) {
               _metadataSslCertificate = _adminAppSslCertificate;
            } else {
               _metadataSslCertificate = (X509Certificate) CertificateUtil
                  .generateCertificate(metadataSslTrust);
            }
         }
         // The builder is not reset, so calling getInstance again rebuilds from its current state.
         return new SsoServerInfo(this);
      }
   }
}
