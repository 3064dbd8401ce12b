/*
 * Stand-in for the client of the authentication framework daemon (a host service that is not
 * rebuilt here): it answers the domain controller from the System property
 * "standin.vmafd.domainController", none when unset.
 */
package standin;

/**
 * The daemon's client.
 */
public class VmAfClient {

   /**
    * The System property that names the domain controller.
    */
   public static final String DOMAIN_CONTROLLER_PROPERTY = "standin.vmafd.domainController";

   /**
    * @return the host name of the domain controller, or null when none is set
    */
   public String getDomainController() {
      return System.getProperty(DOMAIN_CONTROLLER_PROPERTY);
   }
}
