package com.vmware.vise.vim.commons.vmomi;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.StringUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;

/**
 * Utility methods relating to the VMOMI client
 */
public class VmomiClientHelper {

    /**
     * Create a managed object reference (MOR) stub. It creates the stub by
     * temporarily setting the appClassLoader as the context class loader of
     * the current thread, calling the client API to create the stub, and then
     * setting back the original classLoader on the thread.
     *
     * The reason this method is needed is because the Client API
     * creates a proxy that will lazily create the types involved in the
     * stub. At this point the original classLoader on the thread executing
     * the method call cannot be used to load the Java class as it may not
     * have access to the Java class.
     *
     * @param client The Client to use to create the stub.
     * @param clazz The type to create the stub for.
     * @param mor The MOR to use to create the stub.
     * @param appClassLoader The classLoader of the web application.
     * @return A managed object proxy.
     */
    public static <T extends ManagedObject> T createStub(
          @Nonnull Client client, @Nonnull Class<T> clazz,
          @Nonnull ManagedObjectReference mor,
          @Nullable ClassLoader appClassLoader) {
       // Null arguments fail fast with IllegalArgumentException. appClassLoader is not checked, so
       // a null is installed as the thread's context loader for the duration of the call.
       Preconditions.checkArgument(client != null, "client is null");
       Preconditions.checkArgument(clazz != null, "clazz is null");
       Preconditions.checkArgument(mor != null, "mor is null");

       // Capture the current loader before swapping it. The finally block then restores exactly
       // this loader even when createStub throws, so pooled threads do not keep the application
       // loader.
       final ClassLoader origClassLoader =
             Thread.currentThread().getContextClassLoader();
       try {
          // Set the classloader passed in into the thread
          Thread.currentThread().setContextClassLoader(appClassLoader);

          // Create the stub
          return client.createStub(clazz, mor);
       } finally {
          // Need to set the original classloader back on the thread
          Thread.currentThread().setContextClassLoader(origClassLoader);
       }
    }

    /**
    * Create a managed object reference (MOR) stub. It creates the stub by
    * temporarily setting the appClassLoader as the context class loader of
    * the current thread, calling the client API to create the stub, and then
    * setting back the original classLoader on the thread.
    *
    * The reason this method is needed is because the Client API
    * creates a proxy that will lazily create the types involved in the
    * stub. At this point the original classLoader on the thread executing
    * the method call cannot be used to load the Java class as it may not
    * have access to the Java class.
    *
    * @param client The Client to use to create the stub.
    * @param clazz The type to create the stub for.
    * @param moId The MoId to use to create the stub.
    * @param appClassLoader The classLoader of the web application.
    * @return A managed object proxy.
    */
    public static <T extends ManagedObject> T createStub(
          @Nonnull Client client, @Nonnull Class<T> clazz,
          @Nonnull String moId,
          @Nullable ClassLoader appClassLoader) {
       // Same checks as the reference overload. An empty or blank moId is not rejected here and
       // goes straight to the client.
       Preconditions.checkArgument(client != null, "client is null");
       Preconditions.checkArgument(clazz != null, "clazz is null");
       Preconditions.checkArgument(moId != null, "moId is null");

       // Captured before the swap so the finally block can restore it on both normal return and
       // exception.
       final ClassLoader origClassLoader =
             Thread.currentThread().getContextClassLoader();
       try {
          // Create the stub using the thread set to the appClassLoader
          Thread.currentThread().setContextClassLoader(appClassLoader);
          return client.createStub(clazz, moId);
       } finally {
          // Need to set the original classloader back on the thread
          Thread.currentThread().setContextClassLoader(origClassLoader);
       }
    }

    /**
     * Retrieves a {@link VmodlVersion} by its {@link Class}.
     * @param vmodlVersionClass The {@link Class} of the requested version.
     * @return The requested {@link VmodlVersion}.
     */
    public static VmodlVersion getVmodlVersion(final Class<?> vmodlVersionClass) {

       Validate.notNull(vmodlVersionClass, "vmodlVersionClass is null");

       final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();

       final VmodlVersion version = versionMap.getVersion(vmodlVersionClass);
       // A null lookup means the class is not a registered VMODL version. It becomes an
       // IllegalArgumentException, so this method never returns null.
       if (version == null) {
          throw new IllegalArgumentException("The class "
                + vmodlVersionClass.getCanonicalName() + " is not a VMODL version");
       }

       return version;
    }

    /**
     * Returns the value of the {@link versionId} annotation of the given
     * VMODL version class.
     *
     * @param vmodlVersionClass The VMODL version class.
     * @return The version id.
     */
    public static String getVersionIdOfVmodlVersion(final Class<?> vmodlVersionClass) {
       // Validate.notNull also throws IllegalArgumentException, matching the other failures below.
       Validate.notNull(vmodlVersionClass, "vmodlVersion is null");

       final versionId versionIdVal = vmodlVersionClass.getAnnotation(versionId.class);
       // Any class without the versionId annotation is rejected, even one the version map would
       // accept.
       if (versionIdVal == null) {
          throw new IllegalArgumentException("The provided VIM version doesn't contain a @"
                + versionId.class.getSimpleName() + " annotation: " + vmodlVersionClass);
       }

       final String version = versionIdVal.value();
       // Empty and whitespace-only values are rejected, so a returned id is never blank.
       if (StringUtil.isNullOrWhitespace(version)) {
          throw new IllegalArgumentException("The provided VIM version's @"
                + versionId.class.getSimpleName()
                    + " annotation doesn't specify a version number: " + vmodlVersionClass);
       }

       return version;
    }
}
