/*
 * Exercises ExceptionUtil: rendering stack traces as text, searching a cause chain by type,
 * rebuilding an exception with a new message, removing reflective and executor wrappers, and
 * trimming a stack trace at the caller. Each test builds its own exceptions, so tests share no
 * state. The stack-trace tests depend on which method creates or requests the trace, so moving
 * those calls into helpers would change the expected frames.
 */
package com.vmware.vise.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ExceptionUtilTest {

   @Test
   void stackTraceTexts() {
      String self = ExceptionUtilTest.class.getName();
      // The expected first frame line as Throwable prints it: a tab, "at", the class and method
      // name, then the parenthesis before file and line, so the check does not depend on line
      // numbers.
      String at = "\tat " + self + ".stackTraceTexts(";
      assertTrue(ExceptionUtil.getStackTrace(new IllegalStateException("boom"))
            .startsWith("java.lang.IllegalStateException: boom" + System.lineSeparator() + at));
      assertTrue(ExceptionUtil.getCurrentStackTrace().startsWith(at));
      // The predicate accepts only this class's name, so only the test method's own frame is
      // expected to remain, on a single line with no newline.
      String filtered = ExceptionUtil.getCurrentStackTrace(self::equals);
      assertTrue(filtered.startsWith(at) && !filtered.contains("\n"), filtered);
   }

   @Test
   void causeChainMatching() {
      // FileNotFoundException is an IOException two causes down, so the match is by subclass
      // through the whole chain; nothing in the chain is an Error.
      Exception chain = new RuntimeException(new IllegalStateException(new FileNotFoundException()));
      assertTrue(ExceptionUtil.isCausedBy(chain, IOException.class));
      assertFalse(ExceptionUtil.isCausedBy(chain, Error.class));
      assertTrue(ExceptionUtil.isCausedByAnyOf(chain, Error.class, IOException.class));
      assertFalse(ExceptionUtil.isCausedByAnyOf(chain, Error.class));
   }

   @Test
   void replaceMessageKeepsTypeCauseAndTrace() {
      IOException cause = new IOException();
      IllegalStateException original = new IllegalStateException("old", cause);
      IllegalStateException copy = ExceptionUtil.replaceMessage(original, "new");
      assertEquals(IllegalStateException.class, copy.getClass());
      assertEquals("new", copy.getMessage());
      assertSame(cause, copy.getCause());
      assertArrayEquals(original.getStackTrace(), copy.getStackTrace());
      assertEquals("new", ExceptionUtil.replaceMessage(new FileNotFoundException(), "new").getMessage());
      // UndeclaredThrowableException has neither a (String) nor a (String, Throwable) constructor,
      // and replaceMessage is expected to reject it with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class,
            () -> ExceptionUtil.replaceMessage(new UndeclaredThrowableException(cause), "new"));
   }

   @Test
   void replaceMessageThroughTheMessageOnlyConstructorKeepsTheCause() {
      IOException cause = new IOException();
      FileNotFoundException original = new FileNotFoundException("old");
      // FileNotFoundException takes only a message, so the cause is attached afterwards; a copy
      // built through that constructor must still receive it, and a source with no cause gives a
      // copy with none.
      original.initCause(cause);
      FileNotFoundException copy = ExceptionUtil.replaceMessage(original, "new");
      assertEquals("new", copy.getMessage());
      assertSame(cause, copy.getCause());
      assertArrayEquals(original.getStackTrace(), copy.getStackTrace());
      assertNull(ExceptionUtil.replaceMessage(new FileNotFoundException("old"), "new").getCause());
   }

   @Test
   void unwrapRemovesOnlyTheWrappers() {
      IllegalStateException core = new IllegalStateException(new IOException());
      // Wrappers are removed in any nesting order, and unwrapping stops at the first other type
      // even though that exception has its own cause.
      assertSame(core, ExceptionUtil.unwrap(
            new InvocationTargetException(new ExecutionException(new InvocationTargetException(core)))));
   }

   @Test
   void limitStackTraceCutsAtTheCaller() {
      // trace[0] is madeOneLevelDown and trace[1] is this test; frames are kept through that
      // caller and one marker element is appended, giving three.
      StackTraceElement[] trace = ExceptionUtil.limitStackTrace(madeOneLevelDown()).getStackTrace();
      assertEquals(3, trace.length);
      assertEquals("limitStackTraceCutsAtTheCaller", trace[1].getMethodName());
      assertTrue(trace[2].getClassName().startsWith("...stripped.on.purpose"));
   }

   private static Exception madeOneLevelDown() {
      return new Exception();
   }
}
