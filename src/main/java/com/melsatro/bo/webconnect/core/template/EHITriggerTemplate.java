/*
 * Applies a trigger template file to a source XML document and returns the result pretty printed.
 * Each call checks that the template file is set and exists, and reads and parses it fresh. It
 * parses the source, runs DataManager.transform with the trigger document, then prints the source
 * document. Any failure after the file checks is wrapped in TemplateException.
 */
package com.melsatro.bo.webconnect.core.template;

import com.melsatro.base.core.xml.DataManager;
import com.melsatro.base.core.xml.template.TemplateCache;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.IOUtils;

import java.io.File;

import org.w3c.dom.Document;

public class EHITriggerTemplate {

  private static final String PROPERTY_KEY_TRIGGER_TEMPLATE_FILE = "ehiTriggerTemplate.templateFile";
  public static final PropertyKey<File> PROPERTY_TRIGGER_TEMPLATE_FILE = new PropertyKey<File>(PROPERTY_KEY_TRIGGER_TEMPLATE_FILE,File.class);
      
  private Logger logger = new LoggerImpl();
  File triggerTemplateFile;
  
  public String transform(String sourceXML){
    AssertUtils.assertNotNull(triggerTemplateFile,"triggerTemplateFile cannot be null");
    AssertUtils.assertTrue(triggerTemplateFile.exists(), "triggerTemplateFile does not exist, template="+triggerTemplateFile.getAbsolutePath());
    logger.log(EHITriggerTemplate.class,"transform sourceXML by ehi triggers, templatePath="+triggerTemplateFile.getAbsolutePath());
    try {
      Document triggerDoc = TemplateCache.loadTemplate(IOUtils.text(triggerTemplateFile));
      Document data = TemplateCache.loadTemplate(sourceXML);
      // The result is read back from data afterwards, so the transform acts by changing that
      // parsed source document.
      DataManager.transform(data,triggerDoc);
      return TemplateCache.prettyPrint(data);
    } catch(Exception e){
      throw new TemplateException(e);
    }
  }

  @Inject
  public void setTriggerTemplateFile(@Property(value=PROPERTY_KEY_TRIGGER_TEMPLATE_FILE,optional=true) File triggerTemplateFile) {
    this.triggerTemplateFile = triggerTemplateFile;
  }
  
  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }
}
