/*
 * Collects nodes one at a time through appendNode so that they can be passed wherever a NodeList
 * is expected.
 */
package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM NodeList built by hand from selected nodes.
 */
public class NodeListImpl implements NodeList {
	private final List<Node> nodes = new ArrayList<Node>();

	public void appendNode(Node node) {
		nodes.add(node);
	}

	@Override
	public Node item(int index) {
		// An out-of-range index gives null, as NodeList requires.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	@Override
	public int getLength() {
		return nodes.size();
	}
}
