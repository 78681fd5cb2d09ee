/*
 * Collects the problems a SAX error handler reports while validating XML. The error list is
 * created only when the first error arrives, so isValid() is true exactly when nothing was
 * reported. Fatal errors are recorded like ordinary errors and also mark the document as not
 * well-formed.
 */
package com.melsatro.bo.webconnect.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * 
 * Validation result.
 */
public class XMLValidationResult {
  
  /**
   * Stays null while valid, so getErrors() returns null rather than an empty list in that case.
   */
  private List<Error> errors;
  private boolean wellFormedXML = true;
  
   public boolean isWellFormedXML(){
     return wellFormedXML;
   }
   
  public boolean isValid(){
    return errors==null;
  }
  public List<Error> getErrors(){
    return errors;
  }
  
  /**
   * Clears the well-formed flag first, then records the error through the same path as non-fatal
   * errors.
   */
  void handleFatalError(SAXParseException exception){
    wellFormedXML = false;
    handleError(exception);
  }
  
  void handleError(SAXParseException exception){
    if(errors==null){
      errors = new ArrayList<Error>();
    }

    // SAXParseException reports -1 when the position is unknown, and that value is stored
    // unchanged.
    int line = exception.getLineNumber();
    int column = exception.getColumnNumber();
    errors.add(new Error(line, column, exception.getMessage()));
  }
  
  public static class Error{
    final int line;
    final int column;
    final String message;
    
    public Error(int line, int column, String message){
      super();
      this.line=line;
      this.column=column;
      this.message=message;
    }
    
    public long getLine(){
      return line;
    }
    
    public long getColumn(){
      return column;
    }
    
    public String getMessage(){
      return message;
    }
    
    @Override
    public String toString(){
      // Formats as "line:column message", for example "3:15 " followed by the parser's message.
      return line + ":" + column + " " + message;
    }
  }
}
