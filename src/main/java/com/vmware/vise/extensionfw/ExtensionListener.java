package com.vmware.vise.extensionfw;

/**
 * Interface implemented by typical vSphere Client plugins and listener
 * for lifecycle events of an extension.
 */
public interface ExtensionListener {

   /**
    * Handle events where an extension package changes state e.g.
    * is activated, is deactivated, is unregistered etc.
    *
    * @param event the event object with all necessary data
    * @throws Exception for any exception that might occur during handling
    */
   void handleEvent(PluginPackageEvent event) throws Exception;
}
