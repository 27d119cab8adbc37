/*
 * Small helpers for reading DOM trees with XPath during generation. Both finder methods evaluate
 * an expression relative to the given node using one shared XPath object. They turn a malformed
 * expression into a GenerationException that names the path. getChildNodeContent walks direct
 * children only.
 */
package com.core.cbx.generator.util;

import com.core.cbx.generator.GenerationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathUtil {
    // ------------------------------------------------------------ Static Fields

    static XPathFactory xpathFactory = XPathFactory.newInstance();
    static XPath xPath = xpathFactory.newXPath();

    // ------------------------------------------------------------- Constructor

    private XPathUtil() {
    }

    // ------------------------------------------------------------- Methods

    public static NodeList findNodeList(Node item, String path) {
        // NODESET yields an empty list, not null, when nothing matches.
        NodeList nodeList = null;
        try {
            nodeList = (NodeList) xPath.evaluate(path, item,
                    XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new GenerationException("Incorrect XPath --> " + path, e);
        }
        return nodeList;
    }

    /**
     * Returns the first matching node in document order, or null when there is none.
     */
    public static Node findNode(Node item, String path) {
        Node node = null;
        try {
            node = (Node) xPath.evaluate(path, item,
                    XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new GenerationException("Incorrect XPath --> " + path, e);
        }
        return node;
    }

    /**
     * Checks only direct children, by exact node name. When several match, the last one's text
     * wins, including all of its descendant text. A null result means no child matched.
     */
    public static String getChildNodeContent(Node parent,
            String childName) {
        String content = null;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals(childName)) {
                content = children.item(i).getTextContent();
            }
        }

        return content;
    }

}
