package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceEx;

import java.lang.invoke.MethodHandles;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory for creation of STS objects part of the pool.
 */
public final class StsPoolableObjectFactory
   extends BasePoolableObjectFactory
{
   private static final Log _logger =
      LogFactory.getLog(MethodHandles.lookup().lookupClass());

   private final SecurityTokenServiceConfig _config;

   /**
    * All objects created by this factory. Used during
    * validation in {@link #validateObject(Object)}.
    */
   private final List<SecurityTokenServiceEx> _createdObjects;


   public StsPoolableObjectFactory(final SecurityTokenServiceConfig config)
   {
      this._config = config;
      this._createdObjects = new LinkedList<SecurityTokenServiceEx>();
   }

   @Override
   public Object makeObject()
      throws Exception
   {
      _logger.debug("Making an STS object");

      // Built outside the lock so slow creation does not block validation or destruction of other
      // objects. If this throws, nothing is registered.
      final SecurityTokenServiceEx sts =
         SsoUtilInternal.createSts(this._config);

      // Every access to the list locks it, because LinkedList is not thread-safe and the list is
      // shared across factory calls.
      synchronized (this._createdObjects) {
         _createdObjects.add(sts);
      }

      _logger.debug("Done making an STS object");

      return sts;
   }

   /**
    * An object is valid only if it was created by this factory
    * and has not been destroyed yet.
    */
   @Override
   public boolean validateObject(final Object sts)
   {
      synchronized (this._createdObjects) {
         return _createdObjects.contains(sts);
      }
   }

   @Override
   public void destroyObject(final Object sts)
      throws Exception
   {
      synchronized (this._createdObjects) {
         // After removal, validateObject returns false for this object.
         _createdObjects.remove(sts);
      }
   }
}
