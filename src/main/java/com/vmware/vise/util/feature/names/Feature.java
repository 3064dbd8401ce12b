package com.vmware.vise.util.feature.names;

import com.vmware.vise.core.model.data;

/**
* List of Vise feature constants
*/

@data
public enum Feature {

   //---Feature constants---//

   CoreStorage_4knDevSupport,

   /**
    * Constant names mix case styles. Since value() returns them unchanged, string lookups must
    * match the exact spelling, e.g. eSwap rather than ESwap.
    */
   eSwap,

   gfms,

   /**
    * Special handling for Hardware Provider VGs
    */

   HPExtPlugins,

   /**
    * Live Refresh of views
    */

   LiveRefresh,

   NativeIPMI,

   NFC_DISABLED_IN_VPXA,

   OsgiSandboxing,

   PMem,

   PrepareVmsForSanOnly,

   USBNativeDriver,

   VMODL_VASA,

   PMemDisk,

   PMemV2,

   /**
    * Support telemetry data ingestion using push mode
    */

   PUSH_TELEMETRY,

   HybridVC,

   HybridVC_V2,

   /**
    * h14 hardware FEATURE - VBS
    */

   hardwareV14_vbs,

   /**
    * h14 hardware FEATURE - VVTD
    */

   hardwareV14_vvtd,

   TPM20,

   HWv14,

   /**
    * VSAN FCD capability
    */

   FCD_VSAN,

   LoadEsx,

   VUM_VA_Removal,

   CL_Native_VMTX,

   h5uiNetworkSelector,

   /**
    * Adding/Editing/Removing Roles
    */

   h5uiAdminRoles,

   h5uiPSCPluginSSO,

   h5uiPSCPluginCert,

   h5uiPSCPluginAppliance,

   /**
    * Users and Groups panel
    */

   h5uiUsersAndGroups,

   /**
    * add datastore wizard
    */

   h5uiAddDatastoreWizard,

   /**
    * Add Folder FEATURE enable.
    */

   h5uiAddFolderFlag,

   /**
    * Add DVS Hosts wizard FEATURE flag
    */

   h5uiDvsAddHostWizard,

   h5uiAddNetworkingBindToPnic,

   h5uiMoveVmToHostAndCluster,

   /**
    * Enable Remote Plugins for H5UI
    */

   h5uiRemotePlugins,

   /**
    * HCI Cluster FEATURE enabled
    */

   h5uiHCICluster,

   /**
    * CL over VAPI FEATURE flag
    */

   h5uiCLSoverVAPI,

   /**
    * Feature flag for OVF Deploy from local
    */

   h5uiOvfDeployFromLocal,

   /**
    * Feature flag for direct ISO mount from Content Library in CD/DVD device creation wizard for VMs
    */

   h5uiDirectIsoMountFromCL,

   h5uiImportItemToCL,

   h5uiVappCreate,

   /**
    * SPBM Policy create wizard
    */

   h5uiSpbmCreateProfileWizard,

   h5uiRestoreRpTree,

   h5uiNativePSC,

   h5uiAdvPerfChartsOptionsSave,

   h5uiTrafficFilter,

   h5uiHostProfile,

   /**
    * New RP
    */

   h5uiNRP,

   h5uiDvsPortEdit,

   h5uiExportDvs,

   h5uiImportDvs,

   h5uiDvsMonitorHealth,

   h5uiDashboard,

   h5uiPerVmEvc,

   h5Pscui,

   h5uiVmCrypt;


   /**
    * Returns the String value.
    */
   public String value() {
       // The string value is the constant name as declared. Renaming or re-casing a constant
       // therefore changes the string that callers and stored data compare against, and adding
       // constants must keep existing names intact.
       return name();
   }
}
