package com.vmware.vise.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 *
 * @param <T> the type of the value
 */
public final class Optional<T> {

   private static final Optional<?> EMPTY = new Optional<Object>(null);

   private final T _value;

   private Optional(T value) {
      _value = value;
   }

   /**
    * @return an Optional without a value
    */
   @SuppressWarnings("unchecked")
   public static <T> Optional<T> empty() {
      return (Optional<T>) EMPTY;
   }

   /**
    * @param value the non-null value
    * @return an Optional holding the value
    * @throws NullPointerException when the value is null
    */
   public static <T> Optional<T> of(T value) {
      if (value == null) {
         throw new NullPointerException("value is null");
      }
      return new Optional<T>(value);
   }

   /**
    * @return whether a value is present
    */
   public boolean isPresent() {
      return _value != null;
   }

   /**
    * @return the value
    * @throws NoSuchElementException when no value is present
    */
   public T get() {
      if (_value == null) {
         throw new NoSuchElementException("No value present");
      }
      return _value;
   }

   /**
    * @param other the value returned when none is present
    * @return the value if present, otherwise other
    */
   public T orElse(T other) {
      return _value != null ? _value : other;
   }
}
