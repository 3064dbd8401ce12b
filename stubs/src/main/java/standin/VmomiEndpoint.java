/*
 * Stand-in support, not a product library: the server side of the VMOMI client replacement. A
 * stand-in server binds an implementation in EndpointRegistry; stubs made by a
 * com.vmware.vim.vmomi.client.Client hand every call to it.
 */
package standin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.lang.reflect.Method;

/**
 * A server of managed objects reached through the in-process endpoint registry.
 */
public interface VmomiEndpoint {

   /**
    * Runs a call on the managed object named by a reference.
    *
    * @param sessionId identifies the calling client, the way a session cookie would
    * @param moRef the target object
    * @param method the interface method called
    * @param args the call's arguments (null when none)
    * @param context the request context set on the stub, or null
    * @return the call's result
    * @throws Exception the server's fault
    */
   Object invoke(String sessionId, ManagedObjectReference moRef, Method method, Object[] args,
         RequestContextImpl context) throws Exception;
}
