/*
 * Checks that VmomiClientHelper.createStub, in both its reference form and its id form, runs the
 * client's createStub with the given loader as the thread's context class loader. It also checks
 * that the thread's own loader is back afterwards, also when the client throws, and it covers the
 * VMODL version lookups. RecordingClient captures the loader that is current inside createStub, so
 * the test can compare it with the one passed in.
 */
package com.vmware.vise.vim.commons.vmomi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.sso.version.version3_5;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class VmomiClientHelperTest {

   /** Records the context class loader a stub is made under, and fails when told to. */
   private static final class RecordingClient implements Client {
      /**
       * Every createStub call returns this one object, so assertSame shows that the helper returns
       * the client's result unchanged.
       */
      final ManagedObject stub = new ManagedObject() {
      };
      ClassLoader seen;
      boolean fail;

      @Override
      public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
         // The reference form delegates to the id form, so both forms record the loader in the
         // same way.
         return createStub(clazz, moRef.getValue());
      }

      @Override
      public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
         // Recorded before the failure check, so a failing call still shows which loader was
         // current.
         seen = Thread.currentThread().getContextClassLoader();
         if (fail) {
            throw new IllegalStateException();
         }
         return clazz.cast(stub);
      }

      @Override
      public void shutdown() {
      }
   }

   @Test
   void createStubUsesTheGivenLoaderAndRestoresTheThreadsOwn() throws Exception {
      ClassLoader own = Thread.currentThread().getContextClassLoader();
      ManagedObjectReference ref = new ManagedObjectReference("Folder", "f1");
      RecordingClient client = new RecordingClient();
      // A loader with no URLs and a null parent, so it cannot be the thread's own loader;
      // try-with-resources closes it.
      try (URLClassLoader app = new URLClassLoader(new URL[0], null)) {
         assertSame(client.stub, VmomiClientHelper.createStub(client, ManagedObject.class, ref, app));
         assertSame(app, client.seen);
         assertSame(own, Thread.currentThread().getContextClassLoader());
         // Cleared so the next assertion proves the id form set the loader itself, rather than the
         // value being left over from the reference form.
         client.seen = null;
         assertSame(client.stub, VmomiClientHelper.createStub(client, ManagedObject.class, "f1", app));
         assertSame(app, client.seen);
         assertSame(own, Thread.currentThread().getContextClassLoader());

         client.fail = true;
         assertThrows(IllegalStateException.class,
               () -> VmomiClientHelper.createStub(client, ManagedObject.class, ref, app));
         assertThrows(IllegalStateException.class,
               () -> VmomiClientHelper.createStub(client, ManagedObject.class, "f1", app));
         // After both failing calls the thread's own loader is in place again, so the helper
         // restores it on exceptions as well as on success.
         assertSame(own, Thread.currentThread().getContextClassLoader());
      }
   }

   @Test
   void vmodlVersions() {
      assertSame(version3_5.class, VmomiClientHelper.getVmodlVersion(version3_5.class).getVersionClass());
      // A class that is not a VMODL version class is rejected with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> VmomiClientHelper.getVmodlVersion(String.class));
      // The version id is the fully qualified class name with its leading binding package prefix
      // dropped, which leaves "sso.version.version3_5".
      assertEquals("sso.version.version3_5", VmomiClientHelper.getVersionIdOfVmodlVersion(version3_5.class));
   }
}
