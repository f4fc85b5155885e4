package com.torlavex.cs.process;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Orders nodes by label only. The no-argument constructor lets an instance serve as the comparator
 * for a set.
 */
public class JsTreeNode implements Comparator {

	private TreeSet menu = null; // List of children
	private boolean IsMenu = false; // Is this node a menu or a menu item?
	private String Label = null; // Text displayed for the node in the Menu
	private String Name = null; // A unique identifier for a menu
	private String FileName = null; // The action associated with the node
	private String Tooltip = null;  // ToolTip text for a menu item

	public JsTreeNode(boolean menuStatus, String menuName, String menuLabel, String actionURL, String toolTipText ) {
		Label = menuLabel;
		FileName = actionURL;
		Tooltip = toolTipText;
		if (menuStatus) {
			IsMenu = true;
			// Each submenu orders its own children with itself as comparator; compare reads only
			// its arguments.
			menu = new TreeSet(this);
			Name = menuName;
		} else {
			IsMenu = false;
		}
	}

	/**
	 * This constructor creates a menu item. Therefore, is_menu is false.
	 */
	public JsTreeNode() {
	}

	public int compare(Object obj1, Object obj2) {
		JsTreeNode node1 = null;
		JsTreeNode node2 = null;

		node1 = (JsTreeNode) obj1;
		node2 = (JsTreeNode) obj2;

		// Equal labels return 0, so a set keeps only one of them. A null label throws
		// NullPointerException.
		return node1.getLabel().compareTo(node2.getLabel());
	}

	/**
	 * Changing the label of a node already in a set leaves that set out of order.
	 */
	public void setLabel(String myLabel) {
		Label = myLabel;
	}

	public void setName(String myName) {
		Name = myName;
	}

	public void setFileName(String myFileName) {
		FileName = myFileName;
	}

	public void setToolTip(String tooltipText) {
		Tooltip = tooltipText;
	}

	public String getLabel() {
		return Label;
	}

	public String getName() {
		return Name;
	}

	public String getFileName() {
		return FileName;
	}

	public String getTooltip() {
		return Tooltip;
	}

	public boolean nodeIsMenu() {
		return IsMenu;
	}

	public TreeSet getMenuObj() {
		return menu;
	}
}
