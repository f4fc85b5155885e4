package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.TreeSet;

/**
 *
 * The JsTree and JsTreeNode classes are used to generate the data in an
 * appropriate JSON format for consumption by a dojo tree widget.
 *
 */
public class JsTree {

	/**
	 * Top-level entries, kept in label order by the JsTreeNode comparator. Two entries with the
	 * same label in one menu compare equal, so the later add is silently dropped. A null label
	 * throws NullPointerException on insertion.
	 */
	private TreeSet menu = new TreeSet(new JsTreeNode());
	/**
	 * RootMenuName is the name of the menu that identifies the root, the top
	 * most level, of the menu tree.
	 */
	public static final String RootMenuName = "menu";

	/**
	 * Finds the set (list) of nodes in the various submenus in the state tree
	 * and returns that set.
	 *
	 * @param menuName			Name of submenu whose members will be returned.
	 * @param parentMenuSet		Reserved for recursive use in the search.
	 * @return					The set of submenu nodes.
	 */
	private TreeSet findSubMenu(String menuName, TreeSet parentMenuSet) {
		TreeSet treeToSearch = null;
		TreeSet rts = null;
		// The root name is matched before any search, so a submenu also named "menu" can never be
		// found by name.
		if (menuName.equals(RootMenuName)) {
			return menu;
		}
		treeToSearch = parentMenuSet == null ? menu : parentMenuSet;
		Object[] menuNodes = treeToSearch.toArray();
		for (int i = 0; i < menuNodes.length; i++) {
			JsTreeNode myitem = (JsTreeNode) menuNodes[i];
			if (myitem.nodeIsMenu()) {
				if (myitem.getName().equals(menuName)) {
					return myitem.getMenuObj();
				}
				// The search is depth-first in label order, so if names repeat, the first menu
				// reached wins. Menu items have a null name and are never matched.
				rts = findSubMenu(menuName, myitem.getMenuObj());
				if (rts != null) {
					return rts;
				}
			}
		}
		// Null means no such menu. The add methods call add on the result directly, so an unknown
		// parentName throws NullPointerException.
		return null;
	}

	/**
	 * Adds a new submenu to the tree. If the parentName equals RootMenu, then
	 * the new submenu will appear as an item on the top most sub menu.
	 *
	 * @param label			The text that will appear on the menu
	 * @param name			A name that identifies this menu from others
	 * @param parentName	Name of the menu's parent menu
	 */
	public void addSubMenu(String label, String name, String parentName) {
		TreeSet menuPtr = findSubMenu(parentName, null);
		menuPtr.add(new JsTreeNode(true, name, label, null, null));
	}

	/**
	 * Adds a new submenu to the tree. If the parentName equals RootMenu, then
	 * the new submenu will appear as an item on the top most sub menu.
	 *
	 * @param label			The text that will appear on the menu
	 * @param name			A name that identifies this menu from others
	 * @param parentName	Name of the menu's parent menu
	 * @param target		A frame in which a document can be opened. Same as
	 * 						HTML "target" attribute in an "anchor" tag.
	 */
	public void addSubMenu(String label, String name, String parentName, String target) {
		TreeSet menuPtr = findSubMenu(parentName, null);
		menuPtr.add(new JsTreeNode(true, name, label, target, null));
	}

	/**
	 * Adds a new menu item to the tree. A menu Item may have a tooltip.
	 *
	 * @param label			The text that will appear on the menu item
	 * @param action		A URL formated like an HTML anchor link
	 * 						(e.g.: http://...&string= ...)
	 * @param parentName	Name of the submenu's parent menu
	 */
	public void addMenuItem(String label, String action, String parentName) {
		TreeSet menuPtr = findSubMenu(parentName, null);
		menuPtr.add(new JsTreeNode(false, null, label, action, null));
	}

	/**
	 * Adds a new menu item to the tree. A menu Item may have a tooltip.
	 *
	 * @param label			The text that will appear on the menu item
	 * @param action		A URL formated like an HTML anchor link
	 * 						(e.g.: http://...&string= ...)
	 * @param parentName	Name of the submenu's parent menu
	 * @param toolTip		Text for a tooltip that displays when the user
	 * 						leaves their cursor focused on a menu item.
	 */
	public void addMenuItem(String label, String action, String parentName, String toolTip) {
		TreeSet menuPtr = findSubMenu(parentName, null);
		menuPtr.add(new JsTreeNode(false, null, label, action, toolTip));
	}

	/**
	 * Appends one JSON object per node to jstree and returns that same array, with children in
	 * label order. A null set means the top level.
	 */
	private JSONArray generateJS(JSONArray jstree, TreeSet parentMenuSet) {
		JSONObject jobj = null;
		Object[] menuNodes = null;
		menuNodes = parentMenuSet == null ? menu.toArray() : parentMenuSet.toArray();
		for (int i = 0; i < menuNodes.length; i++) {
			// TODO: Common code identified: use Extract method here Extract
			// method to generate JSONObject from node info
			JsTreeNode myitem = (JsTreeNode) menuNodes[i];
			jobj = new JSONObject();
			jobj.put("name", myitem.getLabel());
			if (myitem.nodeIsMenu()) {
				// A submenu gets "action" only when its target is non-empty, while a menu item
				// always gets "action", even when it is null.
				if ((myitem.getFileName() != null) &&  !("".equals(myitem.getFileName()))) {
					jobj.put("action", myitem.getFileName());
				}
				jobj.put("children", generateJS(new JSONArray(), myitem.getMenuObj()));
				jstree.add(jobj);
			} else {
				jobj.put("action", myitem.getFileName());
				if ((myitem.getTooltip() != null) && !("".equals(myitem.getTooltip()))) {
					jobj.put("tooltip", myitem.getTooltip());
				}
				jstree.add(jobj);
			}
		}
		return jstree;
	}

	/**
	 * Returns the menu tree that was built using previous calls to
	 * this class. The returned data is formated in JSON and suitable
	 * for use with Dojo's tree widget.
	 *
	 * @return	Menu tree data in JSON format.
	 */
	public String getJsonData() {
		JSONArray jstree = new JSONArray();
		JSONObject jobj = new JSONObject();
		// "label" names the property that holds display text, which is why each node's label is
		// written under "name". Example: submenu "A" holding item "B" yields
		// {"label":"name","items":[{"name":"A","children":[{"name":"B","action":...}]}]}.
		jobj.put("label", "name");
		jobj.put("items", generateJS(jstree, menu));
		return jobj.toString();
	}

}
