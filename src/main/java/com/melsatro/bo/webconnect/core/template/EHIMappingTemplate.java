/*
 * Maps a source XML document into another XML fragment by running a mapping template file through
 * the base XML template engine. Each call checks that the template file is set and exists. It then
 * parses the template, the source and the bundled function definitions, and builds a value source
 * from the source document plus the caller's variables. The template is processed into a fresh DOM
 * document, and the text of the first element under its root mapping element is returned. Failures
 * after the checks come out as TemplateException.
 */
package com.melsatro.bo.webconnect.core.template;

import com.melsatro.base.core.xml.ExternalDefinitions;
import com.melsatro.base.core.xml.XMLValueSource;
import com.melsatro.base.core.xml.template.BaseContext;
import com.melsatro.base.core.xml.template.DefaultHandler;
import com.melsatro.base.core.xml.template.OutputContext;
import com.melsatro.base.core.xml.template.TemplateCache;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.IOUtils;
import com.melsatro.bo.webconnect.core.xml.DOMUtils;
import com.melsatro.bo.webconnect.core.xml.XPathUtils;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class EHIMappingTemplate {
  
  private static final String PROPERTY_KEY_MAPPING_TEMPLATE_FILE = "ehiMappingTemplate.templateFile";
  public static final PropertyKey<File> PROPERTY_MAPPING_TEMPLATE_FILE = new PropertyKey<File>(PROPERTY_KEY_MAPPING_TEMPLATE_FILE,File.class);
      
  private Logger logger = new LoggerImpl();
  File mappingTemplateFile;
  
  public String transform(String sourceXML, Map<String,Object> context){
    // Checked on every call, so a file set or replaced after injection is picked up; these checks
    // run outside the try and are not wrapped in TemplateException.
    AssertUtils.assertNotNull(mappingTemplateFile,"mappingTemplateFile cannot be null");
    AssertUtils.assertTrue(mappingTemplateFile.exists(), "mappingTemplateFile does not exist, template="+mappingTemplateFile.getAbsolutePath());
    logger.log(EHIMappingTemplate.class,"transform sourceXML by ehi mappings, templatePath="+mappingTemplateFile.getAbsolutePath());
    try {
      // The template file is read and parsed again on every call; this class keeps no parsed copy.
      Document converter = TemplateCache.loadTemplate(IOUtils.text(mappingTemplateFile));
      Document sourceDoc = TemplateCache.loadTemplate(sourceXML);
      Document functionDefinitions =
          TemplateCache.loadTemplate(new InputSource(TemplateCache.class.getResourceAsStream("/xml/defn.xml")));
      XMLValueSource valueSource = new XMLValueSource(sourceDoc);
      valueSource.setEds(ExternalDefinitions.loadExternalDefinitions(functionDefinitions));
      // The context map is optional; null means no variables are set.
      if(context!=null){
        for(Map.Entry<String,Object> entry : context.entrySet()){
          // Each value is stringified with String.valueOf, e.g. Integer 42 becomes "42" and a null
          // value becomes the text "null".
          valueSource.setVariableValue(entry.getKey(),String.valueOf(entry.getValue()));
        }
      }
      Document output = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      DefaultHandler handler = new DefaultHandler();
      // The output context is set up before processing: an empty base, the ehi namespace prefix
      // registered, and copying of the default namespace allowed.
      OutputContext outputContext = new BaseContext("");
      outputContext.addNamespacePrefix("ehi");
      outputContext.setCanCopyDefaultNamespace(true);
      // The converter's children are processed into the empty output document, reading values from
      // the source document and its variables.
      outputContext.processAllChildren(handler, converter, output, valueSource);
      // Only the first child element of the root mapping element is returned; anything else the
      // template writes into output is dropped.
      Element mappedElement = XPathUtils.selectElement(output, "/mapping/*[1]");
      return DOMUtils.text(mappedElement);
    } catch(Exception e){
      throw new TemplateException(e);
    }
  }

  @Inject
  public void setMappingTemplateFile(@Property(value=PROPERTY_KEY_MAPPING_TEMPLATE_FILE,optional=true) File mappingTemplateFile) {
    this.mappingTemplateFile = mappingTemplateFile;
  }
  
  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

}
