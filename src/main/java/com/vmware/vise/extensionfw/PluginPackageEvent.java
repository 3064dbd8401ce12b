package com.vmware.vise.extensionfw;

/**
 * Tells an {@link ExtensionListener} that an extension package changed state.
 */
public final class PluginPackageEvent {

   /**
    * The new state of the package.
    */
   public enum State {
      /** The package was activated. */
      ACTIVATED,
      /** The package was deactivated. */
      DEACTIVATED,
      /** The package was unregistered. */
      UNREGISTERED
   }

   private final String _packageId;
   private final State _state;

   /**
    * @param packageId the id of the package
    * @param state the new state of the package
    */
   public PluginPackageEvent(String packageId, State state) {
      _packageId = packageId;
      _state = state;
   }

   /**
    * @return the id of the package
    */
   public String getPackageId() {
      return _packageId;
   }

   /**
    * @return the new state of the package
    */
   public State getState() {
      return _state;
   }
}
