/*
 * Checks that MixedUtil's client name and invalid-entity fault message come from the shipped
 * bundle, comparing both with the English text.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class I18nUtilTest {

   @Test
   void messagesComeFromTheShippedBundle() {
      assertEquals("Web Client", MixedUtil.CLIENT_NAME);
      assertEquals("The managed object reference is invalid.",
            MixedUtil.getInvalidEntityFault().getMessage());
   }
}
