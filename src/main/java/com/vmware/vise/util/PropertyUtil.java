package com.vmware.vise.util;

import com.google.common.base.Preconditions;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for loading properties and retrieving values.
 */
public class PropertyUtil {

   private static final Log _logger = LogFactory.getLog(PropertyUtil.class);

   /**
    * Loads properties from the properties file from the specified class loader.
    *
    * @param classLoader        the source classloader where the property file resides
    * @param propertiesFileName property file to load from class loader
    * @return loaded properties from the file
    */
   @CheckForNull
   public static Properties loadProperties(@Nonnull ClassLoader classLoader, @Nonnull String propertiesFileName) {
      // Bad arguments throw, but a missing or unreadable file only logs and returns null, so
      // callers must check the result for null.
      if (classLoader == null) {
         throw new IllegalArgumentException("classLoader is null");
      }
      if (StringUtil.isNullOrWhitespace(propertiesFileName)) {
         throw new IllegalArgumentException("propertiesFileName is or whitespace");
      }
      InputStream inputStream = classLoader.getResourceAsStream(propertiesFileName);

      if (inputStream != null) {
         try {
            Properties configProperties = new Properties();
            configProperties.load(inputStream);

            return configProperties;

         } catch (IOException ex) {
            _logger.error("Failed to load the configuration properties", ex);
         } finally {
            // This runs on every path, including the successful return above.
            StreamUtil.close(inputStream);
         }
      } else {
         _logger.error("Property file " + propertiesFileName + " not found");
      }
      return null;
   }

   /**
    * Gets an integer property first of the System properties and if not found from the properties object.
    * <p>
    * Logs an error if the value exists but cannot be parsed
    * to integer and return the default value in this case.</p>
    *
    * @param properties   Object which was loaded from a properties file.
    * @param propertyName name of the property to be retrieved, from System, from properties object, or from both
    * @param defValue     the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing or error is thrown
    */
   public static int getIntProperty(@Nullable Properties properties, @Nonnull String propertyName, final int defValue) {
      if (StringUtil.isNullOrWhitespace(propertyName)) {
         throw new IllegalArgumentException("propertyName is null");
      }
      // A System property overrides the file. An unparsable System value does not go straight to
      // the default: for example, -Dname=abc with name=5 in the file returns 5.
      String value = System.getProperty(propertyName);
      if (value != null) {
         try {
            // parseInt neither trims nor accepts out-of-range text, so " 5" and "3000000000" both
            // fail here.
            return Integer.parseInt(value);
         } catch (NumberFormatException nfe) {
            _logger.error("The System property '" + propertyName + "' cannot be parsed to int: " + value
                  + ". Will try to get the value from the properties file.", nfe);
         }
      }
      // With no properties object and no usable System value, the default is returned.
      if (properties != null) {
         return toInt(properties.getProperty(propertyName), defValue, propertyName);
      }
      return defValue;
   }

   /**
    * Gets an integer property from the configuration service.
    *
    * @param configService the configuration service.
    * @param propertyName  name of the property to be retrieved
    * @param defValue      the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing
    */
   public static int getIntProperty(@Nonnull ConfigurationService configService, @Nonnull String propertyName,
      final int defValue) {

      // Unlike the Properties overloads, this overload never consults System properties.
      Preconditions.checkArgument(configService != null, "configService is null");
      Preconditions.checkArgument(!StringUtil.isNullOrWhitespace(propertyName),
         "The property name is null or whitespace");

      String value;
      try {
         value = configService.getProperty(propertyName);
      } catch (Exception e) {
         _logger.error("Failed to retrieve property '" + propertyName + "' from the configuration service", e);
         return defValue;
      }

      return toInt(value, defValue, propertyName);
   }

   /**
    * Gets a long property first of the System properties and if not found from the properties object.
    * <p>
    * Logs an error if the value exists but cannot be parsed
    * to long and return the default value in this case.</p>
    *
    * @param properties   Object which was loaded from a properties file.
    * @param propertyName name of the property to be retrieved, from System, from properties object, or from both
    * @param defValue     the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing or error is thrown
    */
   public static long getLongProperty(@Nullable Properties properties, @Nonnull String propertyName, final long defValue) {
      if (StringUtil.isNullOrWhitespace(propertyName)) {
         throw new IllegalArgumentException("propertyName is null");
      }
      // Precedence and fallback are the same as in getIntProperty.
      String value = System.getProperty(propertyName);
      if (value != null) {
         try {
            return Long.parseLong(value);
         } catch (NumberFormatException nfe) {
            _logger.error("The System property '" + propertyName + "' cannot be parsed to long: " + value
                  + ". Will try to get the value from the properties file.", nfe);
         }
      }
      if (properties != null) {
         return toLong(properties.getProperty(propertyName), defValue, propertyName);
      }
      return defValue;
   }

   /**
    * Gets a long property from the configuration service.
    *
    * @param configService the configuration service.
    * @param propertyName  name of the property to be retrieved
    * @param defValue      the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing
    */
   public static long getLongProperty(@Nonnull ConfigurationService configService, @Nonnull String propertyName,
      final long defValue) {

      Preconditions.checkArgument(configService != null, "configService is null");
      Preconditions.checkArgument(!StringUtil.isNullOrWhitespace(propertyName),
         "The property name is null or whitespace");

      String value;
      try {
         value = configService.getProperty(propertyName);
      } catch (Exception e) {
         _logger.error("Failed to retrieve property '" + propertyName + "' from the configuration service", e);
         return defValue;
      }

      return toLong(value, defValue, propertyName);
   }

   /**
    * Gets a boolean property first of the System properties and if not, then from the properties object.
    * <p>
    * Logs a warning if the value exists but cannot be parsed
    * to boolean and return null in this case.</p>
    *
    * @param properties   Object which was loaded from a properties file.
    * @param propertyName name of the property to be retrieved, from System, from properties object, or from both
    * @return the retrieved value for the property or null if the property is missing or error is thrown
    */
   public static Boolean getBooleanProperty(@Nullable Properties properties, @Nonnull String propertyName) {
      if (StringUtil.isNullOrWhitespace(propertyName)) {
         throw new IllegalArgumentException("propertyName is null");
      }

      String value = System.getProperty(propertyName);
      if (value != null) {
         // Parsing follows StringUtil.parseBoolean. A null result means the text was not
         // recognized, and the file is tried next.
         Boolean booleanvalue = StringUtil.parseBoolean(value);
         if (booleanvalue != null) {
            return booleanvalue;
         } else {
            _logger.warn("The value of the system property '" + propertyName + "' couldn't be parsed to boolean.");
         }
      }

      if (properties != null) {
         value = properties.getProperty(propertyName);

         Boolean booleanvalue = StringUtil.parseBoolean(value);
         if (booleanvalue != null) {
            return booleanvalue;
         } else {
            _logger.warn("The value of property '" + propertyName + "' couldn't be parsed to boolean.");
         }
      }

      // Null means neither source gave a recognized value. The overload with a default maps this
      // to defValue.
      return null;
   }

   /**
    * Gets a boolean property first of the System properties and if not, then from the properties object.
    * <p>
    * Logs a warning if the value exists but cannot be parsed
    * to boolean and return the default value in this case.</p>
    *
    * @param properties   Object which was loaded from a properties file.
    * @param propertyName name of the property to be retrieved, from System, from properties object, or from both
    * @param defValue     the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing or error is thrown
    */
   public static boolean getBooleanProperty(@Nullable Properties properties, @Nonnull String propertyName,
      final boolean defValue) {

      Boolean value = getBooleanProperty(properties, propertyName);
      if (value != null) {
         return value;
      } else {
         return defValue;
      }
   }

   /**
    * Gets a boolean property from the configuration service.
    *
    * @param configService the configuration service.
    * @param propertyName  name of the property to be retrieved
    * @param defValue      the default value of that property in case it's missing
    * @return the retrieved value for the property or default if the property is missing
    */
   public static boolean getBooleanProperty(@Nonnull ConfigurationService configService, @Nonnull String propertyName,
      final boolean defValue) {

      Preconditions.checkArgument(configService != null, "configService is null");
      Preconditions.checkArgument(!StringUtil.isNullOrWhitespace(propertyName),
         "The property name is null or whitespace");

      String value;
      // A retrieval failure, a missing value and unparsable text all return defValue. They are
      // logged at error, info and warn level respectively.
      try {
         value = configService.getProperty(propertyName);
      } catch (Exception e) {
         String message = "Failed to retrieve property '" + propertyName
            + "' from the configuration service. Will use the default: " + defValue;
         _logger.error(message, e);
         return defValue;
      }

      // a missing value falls back to the default value
      if (value == null) {
         String message = "Property '" + propertyName + "' is missing. Will use the default: " + defValue;
         _logger.info(message);
         return defValue;
      }

      Boolean booleanValue = StringUtil.parseBoolean(value);
      if (booleanValue != null) {
         return booleanValue;
      }

      String message = "The value of property '" + propertyName
         + "' couldn't be parsed to boolean. Will use the default: " + defValue;
      _logger.warn(message);
      return defValue;
   }

   /**
    * Converts the value of the property to a number.
    *
    * @param value        the string value
    * @param defaultValue the default value
    * @param propertyName name of the property
    *
    * @return the default value in case the given value is null or not a number, otherwise the parsed number
    */
   private static int toInt(final @Nullable String value, final int defaultValue,
                            final @Nonnull String propertyName) {

      // A missing value falls back silently. Only text that fails to parse is logged.
      if( value == null){
         return defaultValue;
      }

      try {
         // For example, "3000000000" exceeds Integer.MAX_VALUE, throws, and yields defaultValue.
         return Integer.parseInt(value);
      } catch (final NumberFormatException nfe) {
         _logger.error("The property '" + propertyName + "' cannot be parsed to int: " + value
            + " Will use the default value: " + defaultValue, nfe);
         return defaultValue;
      }
   }

   /**
    * Converts the value of the property to a long.
    *
    * @param value        the string value
    * @param defaultValue the default value
    * @param propertyName name of the property
    *
    * @return the default value in case the given value is null or not a number, otherwise the parsed number
    */
   private static long toLong(final @Nullable String value, final long defaultValue, final @Nonnull String propertyName) {

      if( value == null){
         return defaultValue;
      }

      try {
         // The rules are the same as in toInt but with the long range. For example,
         // "9223372036854775808" falls back to the default.
         return Long.parseLong(value);
      } catch (final NumberFormatException exception) {
         _logger.error("The property '" + propertyName + "' cannot be parsed to long: " + value
            + " Will use the default value: " + defaultValue, exception);
         return defaultValue;
      }
   }

}
