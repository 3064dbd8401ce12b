package com.vmware.vise.util;

/**
 * Two values held together.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Pair<F, S> {

   /**
    * The first value.
    */
   public final F first;

   /**
    * The second value.
    */
   public final S second;

   /**
    * @param first the first value
    * @param second the second value
    */
   public Pair(F first, S second) {
      this.first = first;
      this.second = second;
   }
}
