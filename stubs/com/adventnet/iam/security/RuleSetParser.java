// Stand-in for the security layer's parser of its rule files (com.adventnet.iam.security): the one call that the
// program makes of it, the child elements of a rule file's element by their tag.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuleSetParser {

	/** The element's direct child elements of the tag, in their order. */
	public static List<Element> getChildNodesByTagName(Element element, String tagName) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
