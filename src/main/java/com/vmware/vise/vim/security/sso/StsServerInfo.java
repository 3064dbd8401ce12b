package com.vmware.vise.vim.security.sso;

import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;

/**
 * An STS endpoint: its URL, the trust for its SSL certificate and the capabilities of its
 * service. Immutable.
 */
public final class StsServerInfo {

   private final URI _url;
   private final String _sslTrust;
   private final Set<String> _capabilities;

   private StsServerInfo(Builder builder) {
      _url = builder._url;
      _sslTrust = builder._sslTrust;
      _capabilities = builder._capabilities == null
            ? ImmutableSet.<String>of()
            : ImmutableSet.copyOf(builder._capabilities);
   }

   /**
    * @param url the non-null STS URL
    * @return a builder of an info for that URL
    */
   public static Builder builder(@Nonnull URI url) {
      Validate.notNull(url, "url is null");
      return new Builder(url);
   }

   @Override
   public boolean equals(Object that) {
      if (this == that) {
         return true;
      }
      if (!(that instanceof StsServerInfo)) {
         return false;
      }
      StsServerInfo other = (StsServerInfo) that;
      return _url.equals(other._url) && Objects.equals(_sslTrust, other._sslTrust)
            && _capabilities.equals(other._capabilities);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_url, _sslTrust, _capabilities);
   }

   @Override
   public String toString() {
      return "url: " + _url + ", capabilities: " + _capabilities;
   }

   /**
    * Builder for {@code StsServerInfo}.
    */
   public static final class Builder {

      private final URI _url;
      private String _sslTrust;
      private Set<String> _capabilities;

      private Builder(URI url) {
         _url = url;
      }

      /**
       * @param sslTrust the SSL trust of the endpoint, may be null
       * @return this builder
       */
      public Builder sslTrust(@Nullable String sslTrust) {
         _sslTrust = sslTrust;
         return this;
      }

      /**
       * @param capabilities the capabilities of the service, may be null
       * @return this builder
       */
      public Builder capabilities(@Nullable Set<String> capabilities) {
         _capabilities = capabilities;
         return this;
      }

      /**
       * @return the info
       */
      public StsServerInfo build() {
         return new StsServerInfo(this);
      }
   }
}
