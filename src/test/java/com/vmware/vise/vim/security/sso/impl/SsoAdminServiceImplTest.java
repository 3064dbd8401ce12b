/*
 * Checks the SsoAdminService that SsoUtil.getAdminService returns, against SsoStandIn servers that
 * record which users are logged in. One local server with user "admin" and its SsoServiceImpl,
 * built by SsoServiceImplTest.newService, are started once for the class and shut down after all
 * tests. Each test uses the logged-in list to show whether the client logged in with a bearer
 * token, by a solution user's certificate or not at all, and that logout empties the list. A mock
 * request is bound around each test for code that reads the session.
 */
package com.vmware.vise.vim.security.sso.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SsoStandIn;

@SuppressWarnings("deprecation")
class SsoAdminServiceImplTest {

   /**
    * One pool is shared by every getAdminService call in the class.
    */
   private static final SharedHttpConfigPool POOL = SharedHttpConfigPool.builder().build();

   private static SsoStandIn _sso;
   private static SsoServiceImpl _service;
   private static SsoServerInfo _info;

   @BeforeAll
   static void start() throws Exception {
      _sso = new SsoStandIn(SsoDomain.getLocal(), "https://sso-admin.test");
      _sso.addUser("admin", "secret");
      _service = SsoServiceImplTest.newService(_sso);
      // The local server's info, used wherever a test targets the local domain.
      _info = _service.getServerInfo();
   }

   @AfterAll
   static void stop() {
      _service.shutdown();
      _sso.close();
   }

   @BeforeEach
   void bindRequest() {
      RequestContextHolder.setRequestAttributes(
            new ServletRequestAttributes(new MockHttpServletRequest()));
   }

   @AfterEach
   void unbindRequest() {
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   void tokenLogsInAndGivesTheContentsServices() throws Exception {
      // Building the service with a token valid for 600000 ms logs in at once, so "admin" is
      // already recorded before any call.
      SsoAdminService admin = SsoUtil.getAdminService(_info, _service,
            SsoServiceImplTest.acquire(_service, 600000, false), POOL);
      assertEquals(List.of("admin"), _sso.getLoggedInUsers());

      ServiceContent content = admin.getManagedObject(ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "SsoAdminServiceInstance"))
            .retrieveServiceContent();
      // Every public method of SsoAdminService whose name ends in "Service" must return a stub
      // whose toString is "Stub[" plus the reference from the ServiceContent getter of the same
      // name. The count of 9 pins how many such getters exist, so adding or removing one fails
      // this test.
      int services = 0;
      for (Method getter : SsoAdminService.class.getMethods()) {
         if (getter.getName().endsWith("Service")) {
            services++;
            assertEquals("Stub[" + ServiceContent.class.getMethod(getter.getName()).invoke(content)
                  + "]", getter.invoke(admin).toString());
         }
      }
      assertEquals(9, services);
      admin.logout();
      assertEquals(List.of(), _sso.getLoggedInUsers());
   }

   @Test
   void expiredOrForeignTokensFailTheConstruction() throws Exception {
      // Both an expired token and one from another issuer make construction throw
      // SsoServiceException, and neither leaves a login behind.
      for (SamlToken token : List.of(SsoServiceImplTest.expiredToken(_service),
            SsoServiceImplTest.foreignToken(_service))) {
         assertThrows(SsoServiceException.class,
               () -> SsoUtil.getAdminService(_info, _service, token, POOL));
      }
      assertEquals(List.of(), _sso.getLoggedInUsers());
   }

   @Test
   void withoutATokenTheClientDoesNotLogIn() throws Exception {
      // Without a token the client can still reach a service, and no login is recorded.
      SsoAdminService admin = SsoUtil.getAdminService(_service, POOL);
      admin.getPasswordPolicyService();
      admin.logout();
      assertEquals(List.of(), _sso.getLoggedInUsers());
   }

   /**
    * The solution user's token is chosen by the server's domain. The user is a singleton, so the
    * steps that need it not yet logged in to the local domain come first, in this one case.
    */
   @Test
   void solutionUserLogsInByCertificateToEachDomain() throws Exception {
      // The cast gives access to getCertificate and to login by key store.
      NgcSolutionUser user = (NgcSolutionUser) SsoUtil.getSolutionUser();
      try (SsoStandIn second = new SsoStandIn(SsoDomain.valueOf("second.test", null),
            "https://sso-second.test");
            SsoStandIn third = new SsoStandIn(SsoDomain.valueOf("third.test", null),
                  "https://sso-third.test")) {
         SsoServerInfo secondInfo = serverInfo(second, "second.test");
         // The second server must know the user's certificate before login to it can succeed.
         second.addSolutionUser("client", user.getCertificate());
         user.login(secondInfo, SsoServiceImplTest.KEYSTORE);
         SsoAdminService admin = SsoUtil.getAdminService(secondInfo, _service, user, POOL);
         assertEquals(List.of("client"), second.getLoggedInUsers());
         admin.logout();

         // The user has not logged in to the local domain yet, so the service is built and used
         // without a login; logging in then fails because the local server does not yet know the
         // certificate.
         SsoUtil.getAdminService(_info, _service, user, POOL).getPasswordPolicyService();
         assertEquals(List.of(), _sso.getLoggedInUsers());
         assertThrows(SsoServiceException.class,
               () -> user.login(_info, SsoServiceImplTest.KEYSTORE));
         // After the certificate is registered, login succeeds and the next admin service logs in
         // as "client".
         _sso.addSolutionUser("client", user.getCertificate());
         user.login(_info, SsoServiceImplTest.KEYSTORE);
         admin = SsoUtil.getAdminService(_info, _service, user, POOL);
         assertEquals(List.of("client"), _sso.getLoggedInUsers());
         admin.logout();
         assertEquals(List.of(), _sso.getLoggedInUsers());

         // The user never logged in to the third domain, so no login happens there, yet the call
         // still works.
         SsoUtil.getAdminService(serverInfo(third, "third.test"), _service, user, POOL)
               .getPasswordPolicyService();
         assertEquals(List.of(), third.getLoggedInUsers());
      }
   }

   private static SsoServerInfo serverInfo(SsoStandIn sso, String domainId) throws Exception {
      SsoServerInfo.Builder builder = new SsoServerInfo.Builder()
            .ssoDomain(SsoDomain.valueOf(domainId, null))
            .addEndpoints(sso.getRegistration().getServiceEndpoints(), null);
      // The key store is reused from the local server info.
      builder.keyStore = _info.getKeyStore();
      return builder.getInstance();
   }
}
