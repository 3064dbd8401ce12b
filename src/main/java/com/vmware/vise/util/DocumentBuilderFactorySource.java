package com.vmware.vise.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates XML document builders that refuse DOCTYPE declarations.
 */
public final class DocumentBuilderFactorySource {

   /**
    * The shared instance.
    */
   public static final DocumentBuilderFactorySource INSTANCE = new DocumentBuilderFactorySource();

   private DocumentBuilderFactorySource() {
   }

   /**
    * @return a new document builder that rejects DOCTYPE declarations
    * @throws IllegalStateException when the parser cannot be configured
    */
   public DocumentBuilder createDocumentBuilder() {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         return factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException("Cannot create a document builder", e);
      }
   }
}
