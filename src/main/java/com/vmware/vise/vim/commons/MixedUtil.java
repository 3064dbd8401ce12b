package com.vmware.vise.vim.commons;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Reusable methods for various purposes.
 * The common part is that they may use classes from different modules.
 */
public class MixedUtil {
   /**
    * This is resolved once during class initialization, so a failure in I18nUtil here makes
    * MixedUtil itself unusable.
    */
   public static String CLIENT_NAME =  I18nUtil
         .getLocalizedString("client.productName");
   /**
    * Separates the IPv6 zone suffix in getAllLocalIPAddresses, e.g. "fe80:0:0:0:0:0:0:1%eth0".
    */
   public static String IPV6_SCOPE_ID_SEPARATOR = "%";
   public static final String ATTR_NAME_INVOCATION_START = "#invocation.start#";
   public static final String ATTR_NAME_INVOCATION_END = "#invocation.end#";

   private static Log _logger = LogFactory.getLog(MixedUtil.class);

   /**
    * Observes the cause of the throwable.
    * If it is already a {@link MethodFault}, returns it unchanged.
    * If it is a non-method fault like runtime or unchecked exception,
    * places it in a newly created method fault and returns the resulting
    * method fault. Null returns null.
    *
    * @param th
    *        The throwable whose ends with the fault cause.
    *
    * @return the fault determined by observing the throwable.
    */
   public static MethodFault getMethodFault(Throwable th) {
      if (th == null) {
         return null;
      }

      // An existing MethodFault is returned as the same instance, not wrapped again.
      if (th instanceof MethodFault) {
         return (MethodFault)th;
      }

      // For a non-null throwable, getVimException returns a non-null exception whenever its
      // wrapped exception has a cause.
      Throwable cause = getVimException(th);
      MethodFault fault = new MethodFault();
      fault.setMessage(cause.getMessage());
      fault.initCause(cause);

      // A RuntimeFault cause is recorded both as the Java cause and as the fault cause.
      if (cause instanceof RuntimeFault) {
         fault.setFaultCause(cause);
      }

      return fault;
   }

   /**
    * Retrieves the most suitable vim exception by analyzing the chain of
    * causes and/or the type of the argument exception.
    *
    * @param  t
    *         The exception, may be null.
    *
    * @return null if <code>t</code> is null; the method fault wrapped in an
    *  {@link InvocationTargetException}; a VC connection error or a
    *  {@link NotAuthenticatedError} cause if one applies; otherwise the
    *  exception itself, wrapped in an Exception if it is not one.
    */
   public static Exception getVimException(Throwable t) {
      Throwable retValue = null;

      if (t == null) {
         return null;
      } else if (t instanceof InvocationTargetException) {
         // The reflection wrapper is unwrapped. A MethodFault target is returned before any
         // connection analysis.
         Throwable cause = t.getCause();

         if (cause instanceof MethodFault) {
            return (MethodFault)cause;
         }

         t = cause;
      }

      retValue = t;

      // Connection analysis runs before the authentication check, so a replacement error's own
      // cause is the one inspected next.
      Throwable cvcE = newVcConnectionError(retValue);

      if (cvcE != null) {
         retValue = cvcE;
      }

      // Only the direct cause is checked, one level deep.
      if (retValue.getCause() instanceof NotAuthenticatedError) {
         retValue = retValue.getCause();
      }

      // Errors and other non-Exception throwables are wrapped so that the cast below cannot fail.
      if ((retValue != null) && !(retValue instanceof Exception)) {
         _logger.warn("Not an instance of Exception. Will " +
               "wrap in Exception.", retValue);

         retValue = new Exception(retValue.getMessage(), retValue);
      }

      return (Exception)retValue;
   }

    /**
     * Provides method fault for case when an invalid Managed Object reference
     * is used.
     * @return MethodFault
     */
    public static MethodFault getInvalidEntityFault() {
        String message = I18nUtil.getLocalizedString("error.invalidEntityArgument");
        return MixedUtil.getMethodFault(
                new IllegalArgumentException(message));
    }

   /**
    * Creates a new RuntimeFault based on the specified exception
    */
   public static RuntimeFault getRuntimeFault(Exception e) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(e.getMessage());
      fault.initCause(e);
      // The exception becomes both the Java cause and the fault cause.
      fault.setFaultCause(e);

      return fault;
   }

   /**
    * This fault carries a message only, with no cause attached.
    */
   public static RuntimeFault getRuntimeFault(String message) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(message);

      return fault;
   }

   /**
    * Constructs a composite exception out of a list of exceptions.
    * If the exception list is null or empty, returns null.
    *
    * @param exList
    *        The list of exceptions from which to construct the composite
    *        exception.
    *
    * @return a composite exception constructed from the list, or null.
    */
   public static CompositeException constructCompositeException(
         List<Exception> exList) {
      if (exList == null || exList.size() == 0) {
         return null;
      }

      List<Exception> faultList = new ArrayList<Exception>();

      for (Exception exception : exList) {
         // Each entry is converted to a MethodFault. A null entry becomes a null element.
         faultList.add(getMethodFault(exception));
      }

      return new CompositeException(faultList);
   }

   /**
    * Adds exceptions to exception to be supplied as the main exception.
    * If the main exception is a composite exception, its inner exceptions
    * are added to the result. Otherwise, a non-null main exception is
    * added as is.
    *
    * @param main
    *        The main exception to use, can be a regular exception or a
    *        composite exception.
    *
    * @param exList
    *        The list of exceptions to be added to the main, not null.
    *
    * @return a newly created composite exception, based on the additional list
    *         of exceptions
    *
    * @throws {@link NullPointerException}
    *         if the exceptions list is null
    */
   public static CompositeException addToCompositeException(
         Exception main,
         List<Exception> exList) {

      List<Exception> aggregate = new ArrayList<Exception>();

      if (main instanceof CompositeException) {
         // Inner exceptions of a composite are added as they are. Only the exList entries are
         // converted to method faults.
         Exception[] innerExceptions = ((CompositeException)main).getExceptions();

         for (Exception ex : innerExceptions) {
            aggregate.add(ex);
         }
      } else if (main != null) {
         aggregate.add(main);
      }

      // A null exList throws NullPointerException here, after main has been processed.
      for (Exception ex : exList) {
         aggregate.add(getMethodFault(ex));
      }

      return new CompositeException(aggregate);
   }

   /**
    * Throws {@link NotAuthenticatedError} if the current session is not
    * authenticated.
    */
   public static void throwIfSessionNotAuthenticated() {
      // A local SSO token is enough to count the session as authenticated.
      if (AuthSessionUtil.getSsoToken(SsoDomain.getLocal()) != null) {
         return;
      }

      LinkedVcGroupRegistry lvcr = VimSessionUtil
            .getLinkedVcGroupRegistry();
      LinkedVcGroup[] linkedVcGroups = null;

      if (lvcr != null) {
         linkedVcGroups = lvcr.getUtils().getStartupLinkedVcGroups();
      }

      // Startup linked VC groups also count as authenticated, even without a local token.
      if (linkedVcGroups != null && linkedVcGroups.length != 0) {
         return;
      }

      // Only the hashed session ID is logged, not the raw one.
      _logger.warn("Session not authenticated: " +
            SessionUtil.getHashedSessionId());

      throw new NotAuthenticatedError();
   }

   /**
    * Throws a newly created if not authenticated error
    * initialized with the current cause in its causal chain.
    *
    * @param t
    *        The current cause.
    */
   public static void throwNotAuthenticatedError(Throwable t) {
      throw newNotAuthenticatedError(t);
   }

   /**
    * Creates (and logs the stack trace to aid user debugging)
    * a new if not authenticated error, initialized with the t
    * as its cause.
    *
    * @param t
    *        The cause of the exception.
    */
   public static NotAuthenticatedError newNotAuthenticatedError(Throwable t) {
      NotAuthenticatedError er =  null;

      if (t != null) {
         er = new NotAuthenticatedError(t);
      } else {
         er = new NotAuthenticatedError();
      }

      // Create stack trace and log it
      // for debugging user errors.
      // The trace is logged at creation time, whether or not the caller throws the error later.
      _logger.error(getStackTrace(er));

      return er;
   }

   /**
    * Converts a Throwable's stack trace to a String
    *
    * @param t
    *        The throwable whose stack trace is converted.
    *
    * @return A string representation of the stack trace.
    */
   public static String getStackTrace(Throwable t) {
      ByteArrayOutputStream baos = null;
      PrintStream ps = null;

      try {
         // Create stream and print stack trace
         baos = new ByteArrayOutputStream();
         ps = new PrintStream(baos);
         t.printStackTrace(ps);
         // Flushing first ensures the printed trace is in the byte buffer before it is read.
         ps.flush();

         // Read back data
         return baos.toString();
      } finally {
         try {
            if (baos != null) {
               baos.close();
            }

            if (ps != null) {
               ps.close();
            }
         } catch (Exception ex) {
            // Can't do anything
         }
      }
   }

   /*
    * Get custom fields manager object based on the reference.
    */
   public static CustomFieldsManager getCustomFieldManager(
         ManagedObjectReference ref) {
      CustomFieldsManager manager = null;
      String serverGuid = null;

      if (ref != null) {
         serverGuid = ref.getServerGuid();
      }

      // A null ref passes a null server GUID to getService.
      VcService vcService = VimSessionUtil.getService(serverGuid);

      if (vcService == null) {
         return null;
      }

      try {
         ServiceInstanceContent siContent = vcService
               .getServiceInstanceContent();

         if ((siContent != null)
               && (siContent.customFieldsManager != null)) {
            manager = (CustomFieldsManager) ManagedObjectUtil
                  .getManagedObject(siContent.customFieldsManager);
         }
      } catch (Exception e) {
         // Errors while fetching the manager are logged, and null is returned.
         _logger.error("Error when try to get the custom fields manager object", e);
      }

      return manager;
   }

   /**
    * Escapes percent signs, forward slashes and backslashes in <code>name</code>.
    *
    * @param name
    *        May be <code>null</code>.
    *
    * @return <code>name</code> with escaped percent signs, forward and backslashes
    *         or <code>null</code> if <code>name</code> is <code>null</code>
    */
   public static String escapeVimEntityNameSpecialChars(String name) {
      if (name == null) {
         return name;
      }

      // "%" must be escaped first, or the "%2f" and "%5c" just produced would become "%252f" and
      // "%255c". For example, "a/b%c" becomes "a%2fb%25c".
      return name.replaceAll("%", "%25").replaceAll("/", "%2f").
         replaceAll("\\\\", "%5c");
   }

   /**
    * Reverts the effect of {@code escapeVimEntityNameSpecialChars}.
    *
    * @param name
    *        May be <code>null</code>.
    *
    * @return <code>name</code> with unescaped percent signs, forward and backslashes
    *         or <code>null</code> if <code>name</code> is <code>null</code>
    */
   public static String unescapeVimEntityNameSpecialChars(String name) {
      if (name == null) {
         return name;
      }

      // "%25" is decoded last, so "%252f" becomes "%2f" rather than "/". Both hex cases are
      // accepted.
      return name.replaceAll("%2f", "/").replaceAll("%2F", "/").
            replaceAll("%5c", "\\\\").replaceAll("%5C", "\\\\").
            replaceAll("%25", "%");
   }

   /**
    * @param name the name to check
    * @return true if the hostname represents localhost
    */
   public static boolean isLocalhost(String name) {
      return name.equals("127.0.0.1") ||
             name.equals("0:0:0:0:0:0:0:1") ||
             name.equals("::1") ||
             name.equals("localhost");
   }

   /**
    * Resolves an IP address for the specified hostname
    * @param hostname the hostname for which to resolve an IP address
    *
    * @return the IP address that was resolved
    */
   public static String resolveIpForHost(String hostname) {
      // The empty string is what is returned when neither lookup succeeds.
      String ipAddress = "";

      try {
         ipAddress = InetAddress.getByName(hostname).getHostAddress();
      } catch (Exception ignored) {
         _logger.info("Host IP not resolvable by name. " +
                      ignored.getMessage());

         // try to get localhost IP address
         try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
         } catch (Exception localHostError) {
            _logger.info("Localhost IP not resolvable. " + localHostError.getMessage());
         }
      }

      // A loopback result is cleared, so callers receive "" rather than a loopback address.
      if (isLocalhost(ipAddress)) {
         // we got a loopback address for localhost
         _logger.info("Loopback address detected for localhost");
         ipAddress = "";
      }

      return ipAddress;
   }

   /**
    * Returns a list of all the local IP addresses.
    *
    * @return list of IP addresses as string
    *
    * @throws SocketException if an I/O error occurs.
    */

   public static List<String> getAllLocalIPAddresses()
         throws SocketException {
      return getAllLocalIPAddresses(false);
   }

   /**
    * Returns a list of all the local IP addresses.
    *
    * @param useScopeId if true, adds also the IP addresses without scope id.
    * @return list of IP addresses as string
    *
    * @throws SocketException if an I/O error occurs.
    */
   public static List<String> getAllLocalIPAddresses(boolean useScopeId) throws SocketException {
      List<String> list = new ArrayList<String>();
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

      while (interfaces.hasMoreElements()) {
         NetworkInterface networkInterface = interfaces.nextElement();
         Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

         while (inetAddresses.hasMoreElements()) {
            InetAddress inetAddress = inetAddresses.nextElement();
            String hostAddress = inetAddress.getHostAddress();
            // The full address is always added. An IPv6 address with a zone ID also gets a second
            // entry without it when useScopeId is true.
            list.add(hostAddress);

            if (useScopeId && inetAddress instanceof Inet6Address) {
               int idx = hostAddress.indexOf(IPV6_SCOPE_ID_SEPARATOR);

               if (idx != -1) {
                  // HostAddress with scope_id sign %
                  // need to remove the postfix so we have two entries
                  // one with and one without zone id
                  list.add(hostAddress.substring(0, idx));
               }
            }
         }
      }

      return list;
   }

   // - - - - P R I V A T E    M E T H O D S - - - - - - - //

   /**
    * Creates a new CVCE for the specified exception whose message contains
    * a URL that apparently refers to an existing Linked VC, i.e. THIS looks
    * like a CVC connection error. Only works if VC session exists
    */
   private static Exception newVcConnectionError(Throwable t) {
      // This applies only to SocketException or HttpHostConnectException, either on t itself or as
      // its direct cause.
      if (!(t instanceof SocketException) && !(t instanceof HttpHostConnectException) &&
            (t.getCause() == null || (!(t.getCause() instanceof SocketException) &&
                  !(t.getCause() instanceof HttpHostConnectException)))) {
         return null;
      }

      if (SessionUtil.getHttpSession() == null) {
         // No session, can't analyze
         _logger.debug("No session; cannot determine if this is a VC connection error", t);

         return null;
      }

      // The URL is searched in t's own message, not in the message of its cause.
      String msg = t.getMessage();

      if (StringUtil.isNullOrWhitespace(msg)) {
         _logger.warn("The exception contains no error message, therefore " +
               "we can't extract the service URL", t);

         return null;
      }

      LinkedVcGroupRegistry lvcReg = VimSessionUtil.getLinkedVcGroupRegistry();

      // Without a registry, the error is reported as not authenticated instead of a peer
      // connection failure.
      if (lvcReg == null) {
         // No registry; treat as not authenticated
         return new NotAuthenticatedError(t);
      }

      LinkedVcGroup[] linkedVcGroups = lvcReg.getLinkedVcGroups();

      if (linkedVcGroups == null || linkedVcGroups.length == 0) {
         // No linked VC groups, no need to do the analysis
         return null;
      }

      for (LinkedVcGroup lvcGrp : linkedVcGroups) {
         for (VcService vcs : lvcGrp.getVcServices()) {
            String vcsUrl = VcServiceUtil.getServiceUrl(vcs);

            // This is a substring match, and the first service whose URL appears in the message is
            // chosen.
            if (msg.contains(vcsUrl)) {
               return new PeerVcConnectionError(vcsUrl, t);
            }
         }
      }

      return null;
   }
}
