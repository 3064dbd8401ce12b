/*
 * Working replacement of an outside library (VMOMI client): the client behind Client.Factory. A
 * stub is a dynamic proxy whose calls go to the standin.VmomiEndpoint bound at the client's URI.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ServerEndpointProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URI;
import java.util.UUID;

import standin.EndpointRegistry;
import standin.VmomiEndpoint;

/**
 * A client with a random session id; its stubs send each call to the endpoint bound at the
 * target URI, retrying faults as the configured callback decides.
 */
final class ClientImpl implements Client {

   private final URI _target;
   private final Class<?> _versionClass;
   private final HttpClientConfiguration _config;
   private final String _sessionId = UUID.randomUUID().toString();
   private volatile boolean _shutdown;

   ClientImpl(URI target, Class<?> versionClass, HttpClientConfiguration config) {
      _target = target;
      _versionClass = versionClass;
      _config = config;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      Object stub = Proxy.newProxyInstance(clazz.getClassLoader(),
            new Class<?>[] { clazz, Stub.class }, new StubHandler(moRef));
      return clazz.cast(stub);
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
      String type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(clazz).getWsdlName();
      return createStub(clazz, new ManagedObjectReference(type, moId));
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }

   @Override
   public String toString() {
      return "Client[target=" + _target + ", version=" + _versionClass + "]";
   }

   /**
    * Sends one call, again for as long as the retry callback asks.
    */
   private Object call(ManagedObjectReference moRef, Method method, Object[] args,
         RequestContextImpl context) throws Exception {
      InvocationContext invocation = new Invocation(moRef, method);
      for (int attempt = 1; ; attempt++) {
         VmomiEndpoint endpoint = connect();
         try {
            return endpoint.invoke(_sessionId, moRef, method, args, context);
         } catch (Exception e) {
            Exception fault = unwrap(e);
            RequestRetryCallback callback = _config.getRequestRetryCallback();
            if (callback == null || !callback.retry(fault, invocation, attempt)) {
               throw fault;
            }
         }
      }
   }

   /**
    * @return the endpoint bound at the target URI, or the provider's URI when there is no target
    */
   private VmomiEndpoint connect() {
      if (_shutdown) {
         throw new IllegalStateException("The client has been shut down");
      }
      URI uri = _target;
      ServerEndpointProvider provider = _config.getServerEndpointProvider();
      if (uri == null && provider != null) {
         uri = provider.getServerEndpoint();
      }
      String url = uri == null ? null : uri.toString();
      // Resolves the URL in the in-process registry instead of opening an HTTP connection as the
      // real VMOMI client does, so the timeouts and trust store of an HttpConfiguration play no
      // part here; a null URL, or one with no VmomiEndpoint bound, fails at once with
      // InternalException wrapping a ConnectException.
      Object endpoint = EndpointRegistry.lookup(url);
      if (!(endpoint instanceof VmomiEndpoint)) {
         throw new InternalException("Cannot connect to " + url,
               new ConnectException("Connection refused: " + url));
      }
      return (VmomiEndpoint) endpoint;
   }

   private static Exception unwrap(Exception e) {
      if (e instanceof InvocationTargetException) {
         Throwable cause = e.getCause();
         if (cause instanceof Error) {
            throw (Error) cause;
         }
         if (cause instanceof Exception) {
            return (Exception) cause;
         }
      }
      return e;
   }

   /**
    * Answers the calls on one stub.
    */
   private final class StubHandler implements InvocationHandler {

      private final ManagedObjectReference _moRef;
      private volatile RequestContextImpl _context;

      StubHandler(ManagedObjectReference moRef) {
         _moRef = moRef;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
               case "equals":
                  return proxy == args[0];
               case "hashCode":
                  return System.identityHashCode(proxy);
               default:
                  return "Stub[" + _moRef + "]";
            }
         }
         if (method.getDeclaringClass() == Stub.class) {
            _context = (RequestContextImpl) args[0];
            return null;
         }
         return call(_moRef, method, args, _context);
      }
   }

   /**
    * One call's target and method.
    */
   private static final class Invocation implements InvocationContext {

      private final ManagedObjectReference _moRef;
      private final Method _method;

      Invocation(ManagedObjectReference moRef, Method method) {
         _moRef = moRef;
         _method = method;
      }

      @Override
      public ManagedObjectReference getMoRef() {
         return _moRef;
      }

      @Override
      public Method getMethod() {
         return _method;
      }
   }
}
