/* Stand-in for the platform library: DOM reading helpers. */
package com.core.cbx.common.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.core.cbx.common.exception.SystemException;

public final class XmlUtil {

    private XmlUtil() {
    }

    public static Document toDOM(String xml) throws SystemException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new SystemException("01000001", "Cannot parse XML", e);
        }
    }

    /** The text of the first child element with that name, or null if there is none. */
    public static String getChildElementValue(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return getTextChildNodesValue(child);
            }
        }
        return null;
    }

    /** The joined text of a node's text children (an attribute's value), or null for no node. */
    public static String getTextChildNodesValue(Node node) {
        if (node == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
