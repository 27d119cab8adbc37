/*
 * Reads the value of the first child of a node found by XPath, logging through the shared
 * collector when nothing is found.
 */
package com.core.cbx.view;

import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class ValueResolver {
  private final MsgCollector messageCollector;

  public ValueResolver(MsgCollector messageCollector) {
    this.messageCollector = messageCollector;
  }

  /**
   * Returns null with an error log if the node or its first child is missing, or that child's
   * value is null or empty.
   */
  public String getNotNullValue(Node node, String xPath) {
    Node nodeChild = XPathUtil.findNode(node, xPath);
    String value = null;
    if (nodeChild == null || nodeChild.getFirstChild() == null
        || StringUtils.isEmpty(nodeChild.getFirstChild().getNodeValue())) {
      messageCollector.log("[Error] -- " + xPath + " value is null.");
    } else {
      value = nodeChild.getFirstChild().getNodeValue();
    }

    return value;
  }

  /**
   * Logs only a missing node; a node with no first child yields null silently, and an empty value
   * is returned as is.
   */
  public String getValue(Node node, String xPath) {
    Node nodeChild = XPathUtil.findNode(node, xPath);
    String value = null;
    if (nodeChild == null) {
      messageCollector.log(xPath + " value is null.");
    } else if (nodeChild.getFirstChild() != null) {
      value = nodeChild.getFirstChild().getNodeValue();
    }

    return value;
  }

}
