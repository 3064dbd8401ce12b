import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.security.sso.impl.SsoLsLocatorImpl;
import com.vmware.vise.vim.security.sso.impl.SsoServiceImpl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.LookupStandIn;
import standin.SsoStandIn;

/**
 * A caller's part of the library's main path, against the SSO and lookup stand-ins: locate SSO,
 * take a token, keep it in the session, open the admin service, and see a wrong password refused.
 */
public class Example {

   public static void main(String[] args) throws Exception {
      try (SsoStandIn sso = new SsoStandIn(SsoDomain.getLocal(), "https://sso.example")) {
         sso.addUser("alice", "secret", "Administrators", "Users");
         LookupStandIn lookup =
               new LookupStandIn("https://lookup.example", null, null, sso.getRegistration());
         // Keystore with no trust certificates and a null key store, handed to both the locator
         // and the service.
         KeystoreService keystore = new KeystoreService() {
            @Override
            public X509Certificate[] getSslTrustCertificates() {
               return new X509Certificate[0];
            }

            @Override
            public KeyStore getKeyStore() {
               return null;
            }
         };
         SsoServiceImpl ssoService = new SsoServiceImpl(new SsoLsLocatorImpl(lookup, keystore),
               true, null, keystore, () -> 600, SsoUtil.getLegacyHttpConfigPool());
         System.out.println("SSO located: " + ssoService.getServerInfo().getStsUrl());

         // Binds a mock request to the current thread so the session calls below find a current
         // request.
         RequestContextHolder.setRequestAttributes(
               new ServletRequestAttributes(new MockHttpServletRequest()));
         SamlToken token = ssoService.acquireToken(SsoDomain.getLocal(), "alice", "secret",
               SsoUtil.buildTokenSpec(600000, null, false));
         AuthSessionUtil.setSsoToken(SsoDomain.getLocal(), token);
         System.out.println("User: " + SsoUtil.getUser());
         System.out.println("Groups: " + SsoUtil.getGroups(SsoDomain.getLocal()));

         // Opens the admin service with the token just acquired and the service's server info.
         SsoAdminService admin = SsoUtil.getAdminService(ssoService.getServerInfo(), ssoService,
               token, SsoUtil.getLegacyHttpConfigPool(), true);
         System.out.println("Admin service logged in as: " + sso.getLoggedInUsers());
         admin.logout();
         System.out.println("Logged out; open admin sessions: " + sso.getLoggedInUsers());

         // Same call with a wrong password; the example expects an SsoServiceException and prints
         // its cause.
         try {
            ssoService.acquireToken(SsoDomain.getLocal(), "alice", "wrong",
                  SsoUtil.buildTokenSpec(600000, null, false));
         } catch (SsoServiceException e) {
            System.out.println("Wrong password refused: " + e.getCause());
         }
         RequestContextHolder.resetRequestAttributes();
         ssoService.shutdown();
      }
   }
}
