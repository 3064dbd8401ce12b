package com.vmware.vise.vim.security.sso;

/**
 * DEFAULT_SSO_TOKEN_LIFETIME and MIN_SSO_TOKEN_LIFETIME are in milliseconds. For example, 8 h ×
 * 3,600,000 ms gives 28,800,000, and 2 min × 60,000 ms gives 120,000. The endpoint type strings
 * must match the registration endpoint types exactly, because SsoServerInfo.Builder.addEndpoints
 * switches on them with string equality. An unmatched type is silently ignored.
 */
public final class SsoConstants {

   // The RST valid lifetime in milliseconds.
   public static final long DEFAULT_SSO_TOKEN_LIFETIME = 28800000; // 8 hours

   // The minimum acceptable token lifetime.
   public static final long MIN_SSO_TOKEN_LIFETIME = 120000; // 2 minutes

   // Service type for the SSO admin (vc/pc/ls/acs).
   public static final String SSO_ADMIN_SERVICE_TYPE = "urn:sso:admin";

   // Service type for the STS (sso).
   public static final String SSO_STS_SERVICE_TYPE = "urn:sso:sts";

   // Prod Id for Vlsi queries to get SSO info from C3IS.
   public static final String CIS_PRODUCT_ID = "com.vmware.cis";

   // Type Id for Vlsi queries to get SSO info from C3IS for VC.
   public static final String CIS_VC_TYPE_ID = "vcenterserver";

   // Type Id for Vlsi queries to get actual HA for Inventory Service.
   public static final String CIS_IS_TYPE_ID = "cs.inventory";

   // Endpoint Type for Vlsi queries to get SSO info from C3IS for VC.
   public static final String CIS_VC_ENDPOINT_TYPE_ID = "com.vmware.vim";

   // Endpoint Type for Vlsi queries to get actual HA for Inventory Service.
   public static final String CIS_IS_ENDPOINT_TYPE_ID = "com.vmware.cis.inventory";

   // Type Id for Vlsi queries to get SSO info from C3IS for VC.
   public static final String SSO_SERVICE_TYPE_ID = "cs.identity";

   // Constants for C3IS fields names.
   public static final String SSO_SERVICE_ATTR__CAPABILITIES = "Capabilities";

   // Endpoint Type for Vlsi queries to get SSO admin endpoint info from
   // C3IS for VC.
   public static final String SSO_ADMIN_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.admin";

   // Endpoint Type for Vlsi queries to get SSO STS endpoint info from C3IS
   // for VC.
   public static final String SSO_IDENTITY_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.sso";

   // Endpoint Type for Vlsi queries to get SSO WebSSO endpoint info from C3IS
   // for VC
   public static final String WEBSSO_ENDPOINT_TYPE = "com.vmware.cis.cs.identity.websso";
   
   // The attribute key name for the VC instance name of the VC connection
   // submitted in the token/certificate attribute. This is common for both
   // SAML token-based and certificate-based auth.
   public static final String VC_INSTANCE_NAME_KEY = "com.vmware.vim.vcenter.instanceName";

}
