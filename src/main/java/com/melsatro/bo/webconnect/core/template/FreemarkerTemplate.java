package com.melsatro.bo.webconnect.core.template;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class FreemarkerTemplate {
  private static final String PROPERTY_KEY_TEMPLATE_FILE = "freemarkerTemplate.templateFile";
  public static final PropertyKey<File> PROPERTY_TEMPLATE_FILE = new PropertyKey<File>(PROPERTY_KEY_TEMPLATE_FILE,File.class);
      static final String FILE_PROTOCOL ="file://";
  
  /**
   * Created lazily by getConfiguration and reused for later transforms.
   */
  Configuration configuration;
  private Logger logger = new LoggerImpl();
  File templateFile;
  
  Configuration getConfiguration() throws IOException{
    if(configuration==null){
      configuration = new Configuration();
      configuration.setTemplateLoader(new AbsolutePathFileFreemarkerTemplateLoader());
      // Localized lookup is off so Freemarker asks the loader only for the exact name, with no
      // locale suffixes such as _en_US.
      configuration.setLocalizedLookup(false);
      configuration.setObjectWrapper(ObjectWrapper.DEFAULT_WRAPPER);
    }
    return configuration;
  }
  
  public String transform(Map<String,Object> context){
    // Checked on every call and outside the try, so these failures are not wrapped.
    AssertUtils.assertNotNull(templateFile,"templateFile cannot be null");
    AssertUtils.assertTrue(templateFile.exists(), "templateFile does not exist, template="+templateFile.getAbsolutePath());
    logger.log(FreemarkerTemplate.class,"transform by freemarker template, templatePath="+templateFile.getAbsolutePath());
    try {
      Configuration configuration = getConfiguration();
      String path = getTemplateResourcePath(templateFile);
      Template template = configuration.getTemplate(path);
      StringWriter writer = new StringWriter();
      // The context map serves as the data model, wrapped by the default object wrapper set in
      // getConfiguration.
      template.process(context, writer);
      return writer.toString();
    } catch (IOException e) {
      throw new TemplateException(e);
    } catch (freemarker.template.TemplateException e) {
      throw new TemplateException(e);
    }
  }

  String getTemplateResourcePath(File file) {
    return FILE_PROTOCOL + file.getAbsolutePath();
  }

  @Inject
  public void setTemplateFile(@Property(value=PROPERTY_KEY_TEMPLATE_FILE,optional=true) File templateFile) {
    this.templateFile = templateFile;
  }
  
  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

}
