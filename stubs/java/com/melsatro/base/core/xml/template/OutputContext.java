// Stand-in for the melsatro base library's OutputContext (not available): where a template's
// nodes are written and which prefixes mark instructions.
package com.melsatro.base.core.xml.template;

import com.melsatro.base.core.xml.XMLValueSource;

import org.w3c.dom.Node;

public interface OutputContext {

    /**
     * Elements with this prefix are instructions for the handler; they and the prefix's
     * xmlns declaration are not copied.
     */
    void addNamespacePrefix(String prefix);

    /**
     * Whether a literal element's default namespace declaration (xmlns) is copied.
     */
    void setCanCopyDefaultNamespace(boolean canCopyDefaultNamespace);

    /**
     * Writes the children of templateNode under outputNode: literal elements and text are copied,
     * instructions go to the handler.
     */
    void processAllChildren(DefaultHandler handler, Node templateNode, Node outputNode, XMLValueSource source)
            throws Exception;

    /**
     * XPath of the source node instructions are evaluated at; empty for the source document.
     */
    String getBasePath();
}
