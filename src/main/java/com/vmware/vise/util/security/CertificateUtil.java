package com.vmware.vise.util.security;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Certificate helpers.
 */
public final class CertificateUtil {

   private CertificateUtil() {
   }

   /**
    * Parses an X.509 certificate from its Base64-encoded DER form.
    *
    * @param base64Der the Base64 text of the DER bytes; line breaks and spaces are allowed
    * @return the X.509 certificate
    * @throws CertificateException when the text is not a valid certificate
    */
   public static Certificate generateCertificate(String base64Der) throws CertificateException {
      if (base64Der == null) {
         throw new CertificateException("The certificate text is null");
      }
      byte[] der;
      try {
         der = Base64.getMimeDecoder().decode(base64Der.trim());
      } catch (IllegalArgumentException e) {
         throw new CertificateException("The certificate text is not valid Base64", e);
      }
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      return factory.generateCertificate(new ByteArrayInputStream(der));
   }
}
