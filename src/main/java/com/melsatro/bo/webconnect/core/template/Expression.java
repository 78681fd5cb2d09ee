/*
 * Replaces ${name} placeholders in a string with values from a map of variables held by the
 * instance. Callers fill the map through setVariable or putAllVariables before calling evaluate. A
 * single scan copies plain characters and collects placeholder names. Unknown or null variables
 * and unbalanced braces throw IllegalArgumentException.
 */
package com.melsatro.bo.webconnect.core.template;

import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class Expression {
  /**
   * Shared state for every evaluate call; values are added or replaced and never removed.
   */
  final Map<String,Object> context = new HashMap<String, Object>();

  // replaces each ${name} placeholder with the value of the matching variable
  public String evaluate(String expression){
    // When StringUtils.hasText is false the input is returned unchanged, without scanning.
    if(StringUtils.hasText(expression)){
      StringBuilder output = new StringBuilder();
      StringBuilder currentVariable = null;
      for(int i=0;i<expression.length();i++){
        char ch = expression.charAt(i);
        // Only "$" directly followed by "{" opens a placeholder, and i++ skips the brace; e.g.
        // "a${x}b" with x=1 gives "a1b", while a lone "$" is copied as is.
        if(ch == '$' && i+1<expression.length() && expression.charAt(i+1)=='{'){
          currentVariable = new StringBuilder();
          i++;
        } else if(currentVariable!=null && ch != '}'){
          currentVariable.append(ch);
        } else if(ch == '}'){
          if(currentVariable==null){
            throw new IllegalArgumentException("unmatched '}', expression="+expression);
          }
          // The value is appended through its toString, so any object type works.
          output.append(getVariable(currentVariable.toString()));
          currentVariable = null;
        } else {
          output.append(ch);
        }
      }
      // Reaching the end inside a placeholder, e.g. "${x", is rejected.
      if(currentVariable!=null){
        throw new IllegalArgumentException("unclosed '${', expression=" + expression);
      }
      expression = output.toString();
    }
    return expression;
  }
  
  public Object getVariable(String variable){
    Object value = context.get(variable);
    // A null value counts as missing, so setVariable(name, null) makes later evaluation of that
    // name throw.
    if(value == null){
      throw new IllegalArgumentException("variable not found, variable="+variable);
    }
    return value;
  }
  
  public void setVariable(String variable, Object value){
    context.put(variable, value);
  }
  
  public void putAllVariables(Map<String,Object> variables){
    context.putAll(variables);
  }
}
