package com.melsatro.bo.webconnect.core.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * Validate XML against schema (xsd)
 */
public class SchemaValidator {

  /**
   * Built once in the constructor. A Schema can be shared, but each validation creates its own
   * Validator.
   */
  Schema schema;

  /**
   * Create schema validator on the specified schema file.
   */
  public SchemaValidator(File schemaFile) {
    try {
      final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schema = factory.newSchema(schemaFile);
    } catch (SAXException e) {
      throw new XMLException(e);
    }
  }

  /**
   * 
   * Validate specified XML string
   * 
   */
  public XMLValidationResult validate(String xml) {
    return validate(new StreamSource(new StringReader(xml)));
  }

  /**
   * 
   * Validate specified XML file
   * 
   */
  public XMLValidationResult validate(File xmlFile) {
    return validate(new StreamSource(xmlFile));
  }

  /**
   * 
   * Validate specified XML byte array
   * 
   */
  public XMLValidationResult validate(byte[] xmlContent) {
    return validate(new StreamSource(new ByteArrayInputStream(xmlContent)));
  }

  /**
   * 
   * Validate specified XML (StreamSource)
   * 
   */
  public XMLValidationResult validate(StreamSource xml) {

    // validation result
    final XMLValidationResult result = new XMLValidationResult();

    // A fresh Validator on every call keeps concurrent validations from sharing error-handler or
    // property state.
    Validator validator = schema.newValidator();
    // keep the validated document from loading external DTDs and schemas
    try {
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (SAXException e) {
      // property not supported by this validator implementation
    }
    // Warnings are dropped. Errors are collected. Fatal errors also mark the document as not
    // well-formed.
    validator.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException exception) throws SAXException {
      }

      @Override
      public void error(SAXParseException exception) throws SAXException {
        result.handleError(exception);
      }

      @Override
      public void fatalError(SAXParseException exception) throws SAXException {
        result.handleFatalError(exception);
      }
    });

    try {
      // After a fatal error, validate throws, but the handler has already recorded it. Only I/O
      // failures escape, wrapped as XMLException.
      validator.validate(xml);
    } catch (SAXException e) {
      // errors are already collected by the error handler
    } catch (IOException e) {
      throw new XMLException(e);
    }

    return result;
  }
}
