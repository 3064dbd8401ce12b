/*
 * Working replacement of an outside library (SSO client): the parameters of a token request.
 */
package com.vmware.vim.sso.client;

import javax.annotation.Nullable;

/**
 * What a token request asks for: lifetime, delegation and renewability.
 */
public final class TokenSpec {

   private final long _tokenLifetime;
   private final DelegationSpec _delegationSpec;
   private final boolean _renewable;

   private TokenSpec(Builder builder) {
      _tokenLifetime = builder._tokenLifetime;
      _delegationSpec = builder._delegationSpec;
      _renewable = builder._renewable;
   }

   /**
    * @return the requested lifetime in milliseconds
    */
   public long getTokenLifetime() {
      return _tokenLifetime;
   }

   /**
    * @return the requested delegation; never null (not delegable, no delegate by default)
    */
   public DelegationSpec getDelegationSpec() {
      return _delegationSpec;
   }

   /**
    * @return whether a renewable token is requested (false by default)
    */
   public boolean isRenewable() {
      return _renewable;
   }

   /**
    * Builds a {@link TokenSpec}. Its setters change the builder and return it.
    */
   public static final class Builder {

      private final long _tokenLifetime;
      private DelegationSpec _delegationSpec = new DelegationSpec(false, null);
      private boolean _renewable;

      /**
       * @param lifetimeMs the requested lifetime in milliseconds
       */
      public Builder(long lifetimeMs) {
         _tokenLifetime = lifetimeMs;
      }

      /**
       * @param delegationSpec the requested delegation
       * @return this builder
       */
      public Builder delegationSpec(DelegationSpec delegationSpec) {
         _delegationSpec = delegationSpec;
         return this;
      }

      /**
       * @param renewable whether a renewable token is requested
       * @return this builder
       */
      public Builder renewable(boolean renewable) {
         _renewable = renewable;
         return this;
      }

      /**
       * @return the spec
       */
      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   /**
    * The delegation asked for: whether the token may be delegated further, and to whom it is
    * delegated.
    */
   public static final class DelegationSpec {

      private final boolean _delegable;
      private final String _delegateTo;

      /**
       * @param delegable whether the issued token may be delegated
       * @param delegateTo the principal to delegate the token to, or null for none
       */
      public DelegationSpec(boolean delegable, @Nullable String delegateTo) {
         _delegable = delegable;
         _delegateTo = delegateTo;
      }

      /**
       * @return whether the issued token may be delegated
       */
      public boolean isDelegable() {
         return _delegable;
      }

      /**
       * @return the principal to delegate the token to, or null for none
       */
      @Nullable
      public String getDelegateTo() {
         return _delegateTo;
      }
   }
}
