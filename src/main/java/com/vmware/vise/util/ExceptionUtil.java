package com.vmware.vise.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

/**
 * Utility methods for Exceptions and/or stack traces.
 */
public class ExceptionUtil {

   /**
    * Converts the stack trace in an exception to a string, similar to
    * {@link Throwable#printStackTrace()}.
    *
    * @param throwable the exception for which the stack trace will be retrieved
    * @return a string with the stack trace for the specified exception
    */
   public static String getStackTrace(Throwable throwable) {
      // Null in, null out, the same as for the array overload.
      if (throwable == null) {
         return null;
      }

      StringWriter result = null;
      PrintWriter printWriter = null;
      try {
         result = new StringWriter(500);
         printWriter = new PrintWriter(result);
         throwable.printStackTrace(printWriter);
      } finally {
         StreamUtil.close(printWriter);
         // Closing a StringWriter has no effect on its content, so it can still be read below.
         StreamUtil.close(result);
      }

      return result.toString();
   }

   /**
    * Converts the specified stack trace, such as {@link Exception#getStackTrace()},
    * to a string representation, similar to {@link Throwable#printStackTrace()}.
    *
    * @param stackTrace the stack trace as an array of stack trace elements.
    * @return a string representation for the specified stack trace.
    */
   public static String convertStackTraceElementsToString(@Nullable StackTraceElement[] stackTrace) {
      return convertStackTraceElementsToString(stackTrace, 0, null);
   }

   private static String convertStackTraceElementsToString(@Nullable StackTraceElement[] stackTrace,
                                                           int startIndex,
                                                           @Nullable StringFilter stringFilter) {
      if (stackTrace == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(2000);
      String filterClazz = ExceptionUtil.class.getCanonicalName();

      int length = stackTrace.length;

      // startIndex lets callers drop the leading frames that belong to capturing the stack itself.
      for (int i = startIndex; i < length; i++) {
         StackTraceElement element = stackTrace[i];
         String elementClass = element.getClassName();
         String methodName = element.getMethodName();

         //Skip this utility's own frame and frames rejected by the filter
         if (filterClazz.equals(elementClass)
               && "getCurrentStackTrace".equals(methodName)) {
            continue;
         }
         // A null filter keeps every frame. The filter sees only the class name.
         if (stringFilter != null && !stringFilter.accept(elementClass)) {
            continue;
         }

         //Append it with a tab on a new a line
         if (sb.length() > 0) {
            sb.append("\n");
         }
         sb.append("\tat ").append(element);
      }

      return sb.toString();
   }

   /**
    * Creates and returns a string representation of the current stack trace.
    * <p>
    * The string is obtained from {@link Thread#getStackTrace()}.
    *
    * @return a string representation of the current stack trace.
    */
   public static String getCurrentStackTrace() {
      return getCurrentStackTrace(null);
   }

   /**
    * Creates and returns a string representation of the current stack trace,
    * filtered by an optional {@link StringFilter}.
    * <p>
    * The string is obtained from {@link Thread#getStackTrace()}.
    *
    * @param stringFilter an optional {@link StringFilter} to filter the stack trace.
    * @return a string representation of the current stack trace.
    */
   public static String getCurrentStackTrace(StringFilter stringFilter) {
      // Index 0 is Thread.getStackTrace and index 1 is this method, so the output starts at the
      // caller.
      return convertStackTraceElementsToString(Thread.currentThread().getStackTrace(), 2, stringFilter);
   }

   /**
    * Returns {@code true} if the exception has a cause of or is itself an instance of the provided cause class.
    *
    * @param throwable the exception to check.
    * @param causeType the type (or super type of) to check for.
    * @return true if cause is found in the exception cause chain, including the exception itself.
    */
   public static boolean isCausedBy(Throwable throwable, Class<? extends Throwable> causeType) {
      if (throwable == null || causeType == null) {
         return false;
      }
      Throwable current = throwable;
      while (current != null) {
         // isAssignableFrom also matches subclasses, so Exception.class matches nearly any chain.
         if (causeType.isAssignableFrom(current.getClass())) {
            return true;
         }
         current = current.getCause();
      }
      return false;
   }

   /**
    * Returns {@code true} if the exception has a cause of any of the provided cause classes or is itself an instance
    * of any of the provided cause classes.
    *
    * @param throwable the exception to check.
    * @param causeTypes the types (or super type of) to check for.
    *
    * @return true if the cause is found in the exception cause chain, including the exception itself.
    */
   @SafeVarargs
   public static boolean isCausedByAnyOf(Throwable throwable, Class<?>... causeTypes) {
      // An empty type list matches nothing rather than everything.
      if (throwable == null || causeTypes == null || causeTypes.length == 0) {
         return false;
      }
      Throwable current = throwable;
      while (current != null) {
         Class<?> currentType = current.getClass();
         for (Class<?> causeType : causeTypes) {
            if (causeType.isAssignableFrom(currentType)) {
               return true;
            }
         }
         current = current.getCause();
      }
      return false;
   }

   /**
    * Replaces the message in an exception by creating a new instance of the same type
    * with the given message, the original cause and the original stack trace.
    */
   public static <T extends Throwable> T replaceMessage(T throwable, String message) {
      if (throwable == null) {
         return null;
      }
      Throwable newThrowable;

      try {
         try {
            // getConstructor finds only public constructors. A type with neither a public (String,
            // Throwable) nor a public (String) constructor ends in IllegalArgumentException.
            Constructor<T> ctor = (Constructor<T>) throwable.getClass().getConstructor(String.class, Throwable.class);
            Throwable cause = throwable.getCause();
            newThrowable = ctor.newInstance(message, cause);
         } catch (NoSuchMethodException e) {
            //Fall back to the message-only constructor
            Constructor<T> ctor = (Constructor<T>) throwable.getClass().getConstructor(String.class);
            // This constructor takes no cause, so the original one is attached afterwards.
            newThrowable = ctor.newInstance(message);
            if (throwable.getCause() != null) {
               newThrowable.initCause(throwable.getCause());
            }
         }
      } catch (Exception e) {
         throw new IllegalArgumentException("Can't instantiate a new Throwable", e);
      }

      // The copy keeps the original frames, so its trace points at the original throw site and not
      // here.
      newThrowable.setStackTrace(throwable.getStackTrace());
      return (T) newThrowable;
   }

   /**
    * Unwraps the most inner exception that is not an {@code InvocationTargetException} or {@code ExecutionException}.
    * <p>
    *    If the root cause of an {@link InvocationTargetException} is again an {@link InvocationTargetException},
    *    this method will continue to unwrap until either the cause is null or not an instance of
    *    {@link InvocationTargetException}
    *
    * @param throwable the exception to get the root cause of.
    * @return the core cause of the given exception.
    */
   public static Throwable unwrap(@Nullable Throwable throwable) {
      if (throwable == null) {
         return null;
      }
      Throwable current = throwable;
      // The loop stops at the first wrapper without a cause and keeps that wrapper.
      while ((current instanceof InvocationTargetException || current instanceof ExecutionException) &&
            current.getCause() != null) {
         current = current.getCause();
      }
      return current;
   }

   /**
    * Limits the stack trace of an exception.
    * <p/>
    * Keeps the stack trace frames up to (and including) the caller of this method.
    */
   public static Exception limitStackTrace(Exception e) {
      StackTraceElement[] callerStackTrace = Thread.currentThread().getStackTrace();
      if (callerStackTrace == null || callerStackTrace.length == 0) {
         return e;
      }

      StackTraceElement[] clientStackTrace = e.getStackTrace();
      if (clientStackTrace == null || clientStackTrace.length == 0) {
         return e;
      }

      // Index 0 is Thread.getStackTrace, index 1 is this method and index 2 is its caller.
      StackTraceElement caller = callerStackTrace[2];
      String callerClass = caller.getClassName();
      String callerMethod = caller.getMethodName();

      List<StackTraceElement> limitedStackTrace = new ArrayList<>();
      // Frames are copied from the innermost outward up to the first frame whose class and method
      // name equal the caller's. Overloads with the same name also match. If no frame matches, the
      // full trace is kept.
      for (StackTraceElement clientFrame : clientStackTrace) {
         limitedStackTrace.add(clientFrame);
         if (callerClass.equals(clientFrame.getClassName()) && callerMethod.equals(clientFrame.getMethodName())) {
            // This marker frame makes the cut visible wherever the trace is printed.
            limitedStackTrace.add(new StackTraceElement(
                  "...stripped.on.purpose.here.by.com.vmware.vise.util.ExceptionUtil...", "", null, -1));
            break;
         }
      }

      // The same exception instance is mutated and returned.
      e.setStackTrace(limitedStackTrace.toArray(new StackTraceElement[0]));
      return e;
   }
}
