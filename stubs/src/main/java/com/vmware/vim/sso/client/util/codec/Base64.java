/*
 * Working replacement of an outside library (SSO client): Base64 helpers, handing on to
 * java.util.Base64.
 */
package com.vmware.vim.sso.client.util.codec;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding. Decoding accepts line breaks; null gives null.
 */
public final class Base64 {

   private Base64() {
   }

   /**
    * @param data Base64 text, may contain line breaks
    * @return the decoded bytes, or null for null
    */
   public static byte[] decodeBase64(String data) {
      return data == null ? null : java.util.Base64.getMimeDecoder().decode(data);
   }

   /**
    * @param data Base64 text as bytes, may contain line breaks
    * @return the decoded bytes, or null for null
    */
   public static byte[] decodeBase64(byte[] data) {
      return data == null ? null : decodeBase64(new String(data, StandardCharsets.US_ASCII));
   }

   /**
    * @param data the bytes
    * @return Base64 text on one line, or null for null
    */
   public static String encodeBase64String(byte[] data) {
      return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
   }
}
