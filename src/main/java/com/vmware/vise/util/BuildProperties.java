package com.vmware.vise.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

/**
 * Access to build properties.
 */
public final class BuildProperties {

   /**
    * The file is resolved through this class's own class loader, so it must be packaged where that
    * loader can see it.
    */
   private static final String BUILD_PROPERTIES_FILE =
         "java-util-build.properties";

   /**
    * Whether this is the H5 client.
    */
   private static final boolean IS_H5_CLIENT;

   private static final String XSRF_COOKIE_NAME;
   private static final String XSRF_HEADER_NAME;

   private static final boolean IS_RELEASE_BUILD;

   private static final Version CLIENT_VERSION;

   static {
      ClassPathResource cpr = new ClassPathResource(BUILD_PROPERTIES_FILE,
            BuildProperties.class.getClassLoader());
      // Any read failure, including a missing file, becomes ExceptionInInitializerError, and the
      // class stays unusable for the rest of the JVM's life.
      try (InputStream is = cpr.getInputStream()) {
         Properties properties = new Properties();
         properties.load(is);
         IS_H5_CLIENT =
               PropertyUtil.getBooleanProperty(properties, "build.isH5Client",
                     false);
         // These are null when the key is absent, and the getters then return null.
         XSRF_COOKIE_NAME = properties.getProperty("build.xsrf.cookie.name");
         XSRF_HEADER_NAME = properties.getProperty("build.xsrf.header.name");
         // Only the exact, case-sensitive value "release" counts. An absent key means this is not
         // a release build.
         IS_RELEASE_BUILD =
               "release".equals(properties.getProperty("build.type"));
         CLIENT_VERSION =
               new Version(properties.getProperty("build.clientVersion"));
      } catch(IOException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * @return whether this is the H5 client
    */
   public static boolean isH5Client() {
      return IS_H5_CLIENT;
   }

   /**
    * XSRF token cookie name
    * @return the name
    */
   public static String getXsrfCookieName() {
      return XSRF_COOKIE_NAME;
   }

   /**
    * XSRF token HTTP request header name
    * @return the name
    */
   public static String getXsrfHeaderName() {
      return XSRF_HEADER_NAME;
   }

   /**
    * Returns true if the client is a "release" build.
    * "type" build property is used
    */
   public static boolean isReleaseBuild() {
      return IS_RELEASE_BUILD;
   }

   /**
    * Returns the client build version.
    *
    * @return client version
    */
   public static Version getClientVersion() {
      return CLIENT_VERSION;
   }
}
