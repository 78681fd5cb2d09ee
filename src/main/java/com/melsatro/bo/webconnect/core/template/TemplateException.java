/*
 * Unchecked wrapper the template classes throw around I/O, parse and rendering failures.
 */
package com.melsatro.bo.webconnect.core.template;

@SuppressWarnings("serial")
public class TemplateException extends RuntimeException{

  public TemplateException(Throwable cause){
    super(cause);
  }
}
