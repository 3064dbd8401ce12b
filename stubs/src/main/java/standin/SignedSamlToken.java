/*
 * Stand-in support, not a product library: the token format shared by the SSO stand-in server,
 * which issues tokens with it, and the SSO client replacement, which parses and checks them.
 */
package standin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.util.DocumentBuilderFactorySource;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An immutable token signed with SHA256withRSA over a canonical text of its fields.
 *
 * <p>XML form ({@link #toXml()}, read back by {@link #parse(String)}); an absent attribute
 * stands for null:
 *
 * <pre>
 * &lt;SamlToken id=".." start="millis" expiry="millis" renewable="true|false"
 *       delegable="true|false" delegate=".."&gt;
 *    &lt;Subject name=".." domain=".."/&gt;
 *    &lt;Group name=".." domain=".."/&gt; (any number)
 *    &lt;Signature&gt;Base64&lt;/Signature&gt;
 * &lt;/SamlToken&gt;
 * </pre>
 */
public final class SignedSamlToken implements SamlToken, Serializable {

   private static final long serialVersionUID = 1L;

   /** The signature algorithm of every token. */
   public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

   private final String _id;
   private final PrincipalId _subject;
   private final List<PrincipalId> _groups;
   private final long _start;
   private final long _expiry;
   private final boolean _renewable;
   private final boolean _delegable;
   private final String _delegate;
   private final byte[] _signature;

   private SignedSamlToken(String id, PrincipalId subject, List<PrincipalId> groups, long start,
         long expiry, boolean renewable, boolean delegable, String delegate, byte[] signature) {
      _id = id;
      _subject = subject;
      _groups = List.copyOf(groups);
      _start = start;
      _expiry = expiry;
      _renewable = renewable;
      _delegable = delegable;
      _delegate = delegate;
      _signature = signature;
   }

   /**
    * Issues a token signed with the given key.
    *
    * @param id the token id
    * @param subject the principal the token is issued to
    * @param groups the subject's groups
    * @param start the start of validity
    * @param expiry the end of validity
    * @param renewable whether the token may be renewed
    * @param delegable whether the token may be delegated further
    * @param delegate the principal the token is delegated to, or null
    * @param signingKey the issuer's RSA private key
    * @return the signed token
    * @throws IllegalArgumentException for a key that cannot sign
    */
   public static SignedSamlToken issue(String id, PrincipalId subject, List<PrincipalId> groups,
         Date start, Date expiry, boolean renewable, boolean delegable,
         @Nullable String delegate, PrivateKey signingKey) {
      SignedSamlToken unsigned = new SignedSamlToken(id, subject, groups, start.getTime(),
            expiry.getTime(), renewable, delegable, delegate, null);
      byte[] signature;
      try {
         Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
         signer.initSign(signingKey);
         signer.update(unsigned.canonicalText());
         signature = signer.sign();
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Cannot sign the token with the given key", e);
      }
      return new SignedSamlToken(id, subject, groups, start.getTime(), expiry.getTime(),
            renewable, delegable, delegate, signature);
   }

   /**
    * Reads a token from its XML form. The signature is not checked here; see
    * {@link #verify(X509Certificate[])}.
    *
    * @param xml the token's XML
    * @return the token
    * @throws InvalidTokenException when the XML is not a well-formed token
    */
   public static SignedSamlToken parse(String xml) throws InvalidTokenException {
      if (xml == null) {
         throw new InvalidTokenException("No token XML");
      }
      Element root;
      try {
         DocumentBuilder builder = DocumentBuilderFactorySource.INSTANCE.createDocumentBuilder();
         // Fatal errors are thrown, not printed.
         builder.setErrorHandler(new DefaultHandler());
         root = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
               .getDocumentElement();
      } catch (Exception e) {
         throw new InvalidTokenException("Malformed token XML", e);
      }
      if (!"SamlToken".equals(root.getTagName())) {
         throw new InvalidTokenException("Not a token: " + root.getTagName());
      }
      try {
         PrincipalId subject = null;
         List<PrincipalId> groups = new ArrayList<>();
         byte[] signature = null;
         for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
               continue;
            }
            Element child = (Element) node;
            switch (child.getTagName()) {
            case "Subject":
               subject = principal(child);
               break;
            case "Group":
               groups.add(principal(child));
               break;
            case "Signature":
               signature = Base64.getMimeDecoder().decode(child.getTextContent().trim());
               break;
            default:
               throw new InvalidTokenException("Unknown element " + child.getTagName());
            }
         }
         if (subject == null || signature == null) {
            throw new InvalidTokenException("Token without subject or signature");
         }
         return new SignedSamlToken(required(root, "id"), subject, groups,
               Long.parseLong(required(root, "start")), Long.parseLong(required(root, "expiry")),
               Boolean.parseBoolean(required(root, "renewable")),
               Boolean.parseBoolean(required(root, "delegable")), optional(root, "delegate"),
               signature);
      } catch (IllegalArgumentException e) {
         // Bad numbers and bad Base64.
         throw new InvalidTokenException("Malformed token field", e);
      }
   }

   /**
    * Checks that one of the certificates' keys made the signature over the token's fields.
    *
    * @param trustedRoots the certificates of the trusted signers
    * @throws InvalidTokenException when no certificate's key verifies the signature
    */
   public void verify(X509Certificate[] trustedRoots) throws InvalidTokenException {
      if (trustedRoots != null) {
         byte[] text = canonicalText();
         for (X509Certificate root : trustedRoots) {
            if (root == null) {
               continue;
            }
            try {
               Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
               verifier.initVerify(root.getPublicKey());
               verifier.update(text);
               if (verifier.verify(_signature)) {
                  return;
               }
            } catch (GeneralSecurityException e) {
               // Not this root: a key of another kind, or a signature of the wrong form.
            }
         }
      }
      throw new InvalidTokenException("Token " + _id + " is not signed by a trusted root");
   }

   @Override
   public String getId() {
      return _id;
   }

   @Override
   public PrincipalId getSubject() {
      return _subject;
   }

   @Override
   public List<PrincipalId> getGroupList() {
      return _groups;
   }

   @Override
   public Date getStartTime() {
      return new Date(_start);
   }

   @Override
   public Date getExpirationTime() {
      return new Date(_expiry);
   }

   @Override
   public boolean isRenewable() {
      return _renewable;
   }

   @Override
   public boolean isDelegable() {
      return _delegable;
   }

   @Override
   @Nullable
   public String getDelegate() {
      return _delegate;
   }

   @Override
   public String toXml() {
      StringBuilder xml = new StringBuilder("<SamlToken");
      attribute(xml, "id", _id);
      attribute(xml, "start", Long.toString(_start));
      attribute(xml, "expiry", Long.toString(_expiry));
      attribute(xml, "renewable", Boolean.toString(_renewable));
      attribute(xml, "delegable", Boolean.toString(_delegable));
      attribute(xml, "delegate", _delegate);
      xml.append('>');
      principal(xml, "Subject", _subject);
      for (PrincipalId group : _groups) {
         principal(xml, "Group", group);
      }
      xml.append("<Signature>").append(Base64.getEncoder().encodeToString(_signature))
            .append("</Signature></SamlToken>");
      return xml.toString();
   }

   /**
    * The signed text: every field in a fixed order, each string length-prefixed, so that no two
    * tokens share a text.
    */
   private byte[] canonicalText() {
      StringBuilder text = new StringBuilder();
      field(text, _id);
      field(text, _subject.getName());
      field(text, _subject.getDomain());
      field(text, Integer.toString(_groups.size()));
      for (PrincipalId group : _groups) {
         field(text, group.getName());
         field(text, group.getDomain());
      }
      field(text, Long.toString(_start));
      field(text, Long.toString(_expiry));
      field(text, Boolean.toString(_renewable));
      field(text, Boolean.toString(_delegable));
      field(text, _delegate);
      return text.toString().getBytes(StandardCharsets.UTF_8);
   }

   private static void field(StringBuilder text, String value) {
      if (value == null) {
         text.append("-;");
      } else {
         text.append(value.length()).append(':').append(value).append(';');
      }
   }

   private static void principal(StringBuilder xml, String tag, PrincipalId principal) {
      xml.append('<').append(tag);
      attribute(xml, "name", principal.getName());
      attribute(xml, "domain", principal.getDomain());
      xml.append("/>");
   }

   private static PrincipalId principal(Element element) throws InvalidTokenException {
      return new PrincipalId(required(element, "name"), optional(element, "domain"));
   }

   private static void attribute(StringBuilder xml, String name, String value) {
      if (value == null) {
         return;
      }
      xml.append(' ').append(name).append("=\"");
      for (char c : value.toCharArray()) {
         switch (c) {
         case '&':
            xml.append("&amp;");
            break;
         case '<':
            xml.append("&lt;");
            break;
         case '"':
            xml.append("&quot;");
            break;
         default:
            xml.append(c);
         }
      }
      xml.append('"');
   }

   private static String required(Element element, String name) throws InvalidTokenException {
      String value = optional(element, name);
      if (value == null) {
         throw new InvalidTokenException("Missing attribute " + name + " of "
               + element.getTagName());
      }
      return value;
   }

   private static String optional(Element element, String name) {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }
}
