package com.vmware.vise.vim.commons.extensions.impl;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The linked VC groups of a session, kept in memory.
 */
public class LinkedVcGroupRegistryImpl implements LinkedVcGroupRegistry {

   private final List<LinkedVcGroup> _groups = new CopyOnWriteArrayList<>();
   private final List<LinkedVcGroup> _startupGroups = new CopyOnWriteArrayList<>();

   /**
    * Registers a group of the session.
    *
    * @param group the group
    * @param isStartup whether the group was connected at start-up rather than by a user's login
    */
   public void register(LinkedVcGroup group, boolean isStartup) {
      _groups.add(group);
      if (isStartup) {
         _startupGroups.add(group);
      }
   }

   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      return _groups.toArray(new LinkedVcGroup[0]);
   }

   @Override
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid) {
      for (LinkedVcGroup group : _groups) {
         if (group.getVcService(serviceUuid) != null) {
            return group;
         }
      }
      return null;
   }

   @Override
   public Utils getUtils() {
      return () -> _startupGroups.toArray(new LinkedVcGroup[0]);
   }
}
