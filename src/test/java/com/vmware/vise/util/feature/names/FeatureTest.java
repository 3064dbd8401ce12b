/*
 * Checks that the eSwap constant's value() returns the constant's own name.
 */
package com.vmware.vise.util.feature.names;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FeatureTest {

   @Test
   void valueIsTheConstantName() {
      assertEquals("eSwap", Feature.eSwap.value());
   }
}
