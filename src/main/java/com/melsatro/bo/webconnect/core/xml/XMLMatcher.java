package com.melsatro.bo.webconnect.core.xml;

import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * XML matcher
 */
public class XMLMatcher {
  
  private final Document expected;
  private final Document actual;
  
  public static class XMLNotMatchException extends RuntimeException {
    private static final long serialVersionUID = 8757496274344865048L;
    public XMLNotMatchException(String message){
      super(message);
    }
  }
  
  /**
   * Both documents are parsed immediately, so malformed input fails here rather than in match().
   */
  public XMLMatcher(String expectedXML, String actualXML){
    XMLParser parser = new XMLParser();
    expected = parser.parse(expectedXML);
    actual = parser.parse(actualXML);
  }
  
  /**
   * match expected XML (by default this XML document is used to validate other XML documents)
   * with the specified actual XML to see if they match or not
   * 
   * @throws XMLNotMatchException when two XML do not match
   */
   public void match() throws XMLNotMatchException{
    // Comparison starts at the root elements. Nodes outside the root element, such as comments or
    // processing instructions at document level, are not compared.
    matchNode(expected.getDocumentElement(), actual.getDocumentElement());
  } 
  
  /**
   * match expected nodes to actual nodes
   * 
   * @throws XMLNotMatchException unmatched nodes
   */
  private void matchNodes(List<Node> expectedNodes, List<Node> actualNodes) throws XMLNotMatchException {
    // Children are paired by position, so order matters. A length difference is reported at the
    // first index where one side runs out.
    int size = Math.max(expectedNodes.size(), actualNodes.size());
    for(int index=0;index<size;index++){
      Node expectedNode = null;
      if(index<expectedNodes.size()){
        expectedNode = expectedNodes.get(index);
      }
      
      Node actualNode = null;
      if(index<actualNodes.size()){
        actualNode = actualNodes.get(index);
      }
      
      /* check additional node */
      if(expectedNode==null && actualNode!=null){
        throw new XMLNotMatchException("additional node found, additionalNode=" + actualNode.getNodeName());
      }
      /* check if expected node is found */
      if(expectedNode!=null && actualNode==null){
        throw new XMLNotMatchException("expected node not found, expectedNode="+expectedNode.getNodeName());
      }
      
      /* match actual node with expected node */
      matchNode(expectedNode, actualNode);
    }
  }

  /**
   * match expected node with actual node (element, attribute and text content)
   * 
   * @throws XMLNotMatchException when the nodes do not match
   */
  private void matchNode(Node expectedNode, Node actualNode) throws XMLNotMatchException {
    // check if node types matched
    if(expectedNode.getNodeType()!=actualNode.getNodeType()){
      // Types are compared first, so the Element and Text casts below only ever receive nodes of
      // the same kind.
      throw new XMLNotMatchException(String.format("node types do not match, expectedNode=%s, actualNode=%s", 
                                     expectedNode.getNodeName(), actualNode.getNodeName()));
    }
    
    // match element name, attributes 
    if(expectedNode instanceof Element){
     matchElement((Element)expectedNode, (Element)actualNode);
    }
    // match text content
    else if (expectedNode instanceof Text){
      matchTextContent((Text)expectedNode, (Text)actualNode);
    }
    
    // This recursion runs for every node type, so element children are compared in depth and in
    // document order.
    List<Node> expectedChildNodes = DOMUtils.children(expectedNode);
    List<Node> actualChildNodes = DOMUtils.children(actualNode);
    
    matchNodes(expectedChildNodes, actualChildNodes);
  }

  private String attrPath(Attr attr){
    String parentName = attr.getOwnerElement().getNodeName();
    return parentName + "/@" + attr.getName();  
  }
  
  /**
   * match expected attribute with actual one
   * 
   * @throws XMLNotMatchException when expectedAttr and actualAttr are not matched; 
   */
  private void matchAttr(Attr expectedAttr, Attr actualAttr) throws XMLNotMatchException{
    // match name
    if(!StringUtils.equals(expectedAttr.getName(), actualAttr.getName())){
      throw new XMLNotMatchException( String.format("attribute names do not match, expectedAttr=%s, actualAttr=%s",
                                      attrPath(expectedAttr), attrPath(actualAttr)));
    }
    
    // match value
    if(!StringUtils.equals(expectedAttr.getValue(), actualAttr.getValue())){
      throw new XMLNotMatchException(String.format("attribute values do not match, attr=%s, expectedValue=%s, actualValue=%s",
                                     attrPath(expectedAttr), expectedAttr.getValue(), actualAttr.getValue()));
    }
  }  

  private void matchElement(Element expectedElement, Element actualElement){
    // getTagName includes any prefix, so the prefix takes part in the comparison but namespace
    // URIs are not compared.
    if(!StringUtils.equals(expectedElement.getTagName(), actualElement.getTagName())){
      throw new XMLNotMatchException( String.format("element names do not match, expectedElem=%s, actualElem=%s",
                                      expectedElement.getNodeName(), actualElement.getNodeName()) );
    }
    
    // Attributes are paired by index in the order DOMUtils.attributes returns them, after checking
    // that both counts are equal.
    List<Attr> expectedAttrs = DOMUtils.attributes(expectedElement);
    List<Attr> actualAttrs = DOMUtils.attributes(actualElement);
    
    if( expectedAttrs.size() != actualAttrs.size() ){
      throw new XMLNotMatchException( String.format("attribute counts do not match, elem=%s", expectedElement.getNodeName()) );
    }
    
    for(int i=0;i<expectedAttrs.size();i++){
      Attr expectedAttr = expectedAttrs.get(i);
      Attr actualAttr = actualAttrs.get(i);
      
      matchAttr(expectedAttr, actualAttr);
    }
  }
  
  private void matchTextContent(Text expectedNode, Text actualNode){
    // The text must match exactly, with no trimming, so whitespace differences cause a mismatch.
    if( !expectedNode.getTextContent().equals(actualNode.getTextContent())){
      throw new XMLNotMatchException( String.format("text content do not match, elem=%s, expectedText=%s, actualText=%s", 
                                      expectedNode.getParentNode().getNodeName(), expectedNode.getWholeText(), actualNode.getWholeText()) );
    }
  }
}
