package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Access to the key store and the SSL trust of the application; handed in by the caller.
 */
public interface KeystoreService {

   /**
    * @return the trusted SSL certificates
    */
   X509Certificate[] getSslTrustCertificates();

   /**
    * @return the key store of the application
    */
   KeyStore getKeyStore();
}
