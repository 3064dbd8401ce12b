/*
 * Makes self-signed X.509 certificates for tests and encodes them as Base64 DER strings, the form
 * endpoints use for SSL trust values. newSslTrust generates one RSA key pair on its first call and
 * reuses it for each later certificate, so certificates differ only in common name, serial and
 * validity. The method is synchronized so that creating the pair on first use happens once across
 * threads.
 */
package com.vmware.vise.vim.security.sso;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;

/** Self-signed certificates for tests, as SSL trust values (Base64 DER). */
@SuppressWarnings("deprecation")
public final class TestCertificates {

   /**
    * Null until the first newSslTrust call, then shared by every certificate that method makes.
    */
   private static KeyPair _key;

   private TestCertificates() {
   }

   public static synchronized String newSslTrust(String commonName) throws Exception {
      if (_key == null) {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(1024);
         _key = generator.generateKeyPair();
      }
      return Base64.getEncoder().encodeToString(
            newCertificate(_key, commonName, -60000, 3600000).getEncoded());
   }

   /** A self-signed certificate of the key, valid between the two offsets from now (ms). */
   public static X509Certificate newCertificate(KeyPair key, String commonName, long notBefore,
         long notAfter) throws Exception {
      X500Principal name = new X500Principal("CN=" + commonName);
      X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
      // The serial is taken from System.nanoTime() at creation.
      certGen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
      // Issuer and subject are the same name, and the certificate is signed with the private key
      // of the same pair, so it is self-signed.
      certGen.setIssuerDN(name);
      certGen.setSubjectDN(name);
      // Both offsets are milliseconds added to the current time; a negative offset puts that bound
      // in the past.
      certGen.setNotBefore(new Date(System.currentTimeMillis() + notBefore));
      certGen.setNotAfter(new Date(System.currentTimeMillis() + notAfter));
      certGen.setPublicKey(key.getPublic());
      certGen.setSignatureAlgorithm("SHA256withRSA");
      return certGen.generate(key.getPrivate());
   }
}
