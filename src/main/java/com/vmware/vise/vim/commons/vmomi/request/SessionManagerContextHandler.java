package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;

/*
 * Builds SIs for loginByToken operation upon SessionManager MOR
 */
public class SessionManagerContextHandler
                                 implements ManagedObjectContextHandler {

   private final LoginSpec _loginSpec;

   private static final String SESSION_MANAGER_MO_TYPE = "SessionManager";
   private static final String LOGIN_BY_TOKEN_METHOD_NAME = "loginByToken";


   public SessionManagerContextHandler(LoginSpec loginSpec) {
      this._loginSpec = loginSpec;
   }

   /**
    * Sets the sign info on loginByToken requests to the SessionManager.
    */
   @Override
   public void handle(RequestContextImpl reqContext, InvocationContext invCtx) {

      //get the target mor
      final ManagedObjectReference targetMoRef = invCtx.getMoRef();
      // Every request passes through this handler. Only loginByToken on a SessionManager reference
      // gets sign info; all other requests are left unsigned by this handler.
      if (! SESSION_MANAGER_MO_TYPE.equals(targetMoRef.getType())) {
         //not a SM mor so get out
         return;
      }

      //check method name
      if (!LOGIN_BY_TOKEN_METHOD_NAME.equals(invCtx.getMethod().getName())) {
         return;
      }

      // A token already stored for the target server GUID takes precedence. The login spec token
      // is only the fallback. The private key always comes from the login spec, whichever token is
      // used.
      SamlToken validToken = VimSessionUtil.getToken(
            targetMoRef.getServerGuid());
      if (validToken == null) {
         validToken = _loginSpec.token;
      }

      reqContext.setSignInfo(new SignInfoImpl(_loginSpec.privateKey,
            validToken));

   }

}
