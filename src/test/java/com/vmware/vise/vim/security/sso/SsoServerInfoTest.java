/*
 * Checks how SsoServerInfo.Builder turns lookup endpoints and capabilities into an SsoServerInfo.
 * It covers which endpoint of each type is primary, how SSL trust strings become certificates, how
 * the metadata URL is derived from the STS URL when no websso endpoint is given, how the WebSSO
 * address takes the domain controller host, and equality by STS URL. The trusts come from
 * TestCertificates with subjects CN=a and CN=b, so each assertion can tell which endpoint's trust
 * was taken.
 */
package com.vmware.vise.vim.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vise.vim.lookup.LookupUtil;

import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.VmAfClient;

class SsoServerInfoTest {

   /**
    * Created once for the whole class in makeCertificates.
    */
   private static String _trustA;
   private static String _trustB;

   @BeforeAll
   static void makeCertificates() throws Exception {
      _trustA = TestCertificates.newSslTrust("a");
      _trustB = TestCertificates.newSslTrust("b");
   }

   @AfterEach
   void clearDomainController() {
      System.clearProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY);
   }

   /**
    * Each endpoint carries exactly one trust string, and the URL may be null.
    */
   private static Endpoint endpoint(String url, String type, String trust) {
      return new Endpoint(url == null ? null : URI.create(url), new EndpointType("wsTrust", type),
            new String[] {trust});
   }

   private static SsoServerInfo.Builder builder() {
      // Every builder in these tests starts with the local domain.
      return new SsoServerInfo.Builder().ssoDomain(SsoDomain.getLocal());
   }

   private static String subject(X509Certificate certificate) {
      return certificate.getSubjectX500Principal().getName();
   }

   @Test
   void addEndpointsTakesTheFirstOfEachTypeAsPrimary() throws Exception {
      // The first admin endpoint has a null URL and is passed over, so the admin URL and
      // certificate come from the second admin endpoint (CN=b). getInstance succeeds although the
      // later entries carry the trust "bad"; the certificates shown come from the primary
      // endpoints.
      SsoServerInfo info = builder().addEndpoints(new Endpoint[] {
            endpoint(null, SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, "bad"),
            endpoint("https://a/admin", SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, _trustB),
            endpoint("https://a/sts/STSService", SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, _trustA),
            endpoint("https://b/admin", SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, "bad"),
            endpoint("https://b/sts/STSService", SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, "bad"),
            endpoint("https://a/websso", SsoConstants.WEBSSO_ENDPOINT_TYPE, _trustB)},
            Set.of(LookupUtil.CAPABILITY_NAME__VC_TRUSTS)).getInstance();

      assertEquals("https://a/admin", info.getAdminAppUrl());
      // All admin URLs are kept in endpoint order, skipping the one with a null URL.
      assertEquals(List.of("https://a/admin", "https://b/admin"), List.copyOf(info.getAllAdminAppUrls()));
      assertEquals("https://a/sts/STSService", info.getStsUrl());
      // Both STS endpoints are kept, not only the primary one.
      assertEquals(2, info.getAllStsServerInfos().size());
      assertTrue(info.stsHasVcTrustsCapability());
      // When a websso endpoint is given, its URL is taken as the metadata URL unchanged and its
      // trust becomes the metadata certificate.
      assertEquals("https://a/websso", info.getMetadataUrl());
      assertEquals("CN=a", subject(info.getStsSslCertificate()));
      assertEquals("CN=b", subject(info.getAdminAppSslCertificate()));
      assertEquals("CN=b", subject(info.getMetadataSslCertificate()));
   }

   @Test
   void getInstanceDerivesTheMetadataFromTheSts() throws Exception {
      SsoServerInfo info = builder().addEndpoints(new Endpoint[] {
            endpoint("https://a:7444/sts/STSService/d", SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, _trustA),
            endpoint("https://a:7444/admin", SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, _trustA)},
            Set.of("other")).getInstance();

      assertFalse(info.stsHasVcTrustsCapability());
      assertEquals("https://a:7444/websso/SAML2/Metadata/d", info.getMetadataUrl());
      assertEquals("CN=a", subject(info.getStsSslCertificate()));
      assertEquals("CN=a", subject(info.getAdminAppSslCertificate()));
      assertEquals("CN=a", subject(info.getMetadataSslCertificate()));
      // addEndpoints with null capabilities runs eagerly when the method reference is made and
      // does not throw; the CertificateException comes from getInstance, because the websso trust
      // does not parse as a certificate.
      assertThrows(CertificateException.class, builder().addEndpoints(new Endpoint[] {
            endpoint("https://a/websso", SsoConstants.WEBSSO_ENDPOINT_TYPE, "bm90IGEgY2VydA==")},
            null)::getInstance);
   }

   @Test
   void webSsoAddressUsesTheDomainControllerHost() throws Exception {
      SsoServerInfo.Builder builder = builder();
      // The metadata URL is set directly on the builder, with no endpoints at all.
      builder.metadataUrl = "https://a:7444/websso/SAML2/Metadata/d";
      System.setProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY, "dc");
      // Host "a" is replaced by the domain controller "dc", port 7444 is kept, and the path
      // becomes /websso/SAML2/SSOSSL with the argument as RelyingPartyEntityId; the next case
      // shows that no port is added when the metadata URL has none.
      assertEquals("https://dc:7444/websso/SAML2/SSOSSL?RelyingPartyEntityId=rp",
            builder.getInstance().getWebSsoAddress("rp"));
      builder.metadataUrl = "https://a/websso/SAML2/Metadata/d";
      assertEquals("https://dc/websso/SAML2/SSOSSL?RelyingPartyEntityId=rp",
            builder.getInstance().getWebSsoAddress("rp"));
   }

   @Test
   void infosWithTheSameStsUrlAreOneSetEntry() throws Exception {
      SsoServerInfo.Builder builder = builder();
      builder.stsUrl = "https://a/sts/STSService";
      // Two separate instances from one builder share an STS URL, and the set keeps only one, so
      // equals and hashCode agree on that URL.
      assertEquals(1, new HashSet<>(List.of(builder.getInstance(), builder.getInstance())).size());
   }
}
