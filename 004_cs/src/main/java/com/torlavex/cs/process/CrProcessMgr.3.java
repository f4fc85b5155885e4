package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.NodeListImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CrProcessMgr extends XmlMgrBase implements Comparator {
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	/**
	 * This function Returns the array of Nodes of Required Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessReqAttributes(Document doc, String roleName) {
		// The marker role name switches to the merged all-roles list. This happens only when
		// getDocument() is set, because that overload reads the roles from it.
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessReqAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			fieldName = "CR_PROCESS_REQ_FIELD";
		} else {
			// A role "dev" gives the field "dev_CR_PROCESS_REQ_FIELD". A null role gives the
			// role-independent field.
			fieldName = roleName + "_" + "CR_PROCESS_REQ_FIELD";
		}

		// Get the required Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		// A missing field gives an empty array, not null, so the per-role results can be merged
		// directly.
		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Required Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessReqAttributes(Document doc) {

		// Any failure here, including one from the per-role calls, gives null rather than an empty
		// array.
		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			// One row per role plus a final row for the role-independent field. With 3 roles this
			// gives 4 rows, and index 3 holds the null-role list.
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessReqAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessReqAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the array of Nodes of Optional Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessOptAttributes(Document doc, String roleName) {
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessOptAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			fieldName = "CR_PROCESS_OPT_FIELD";
		} else {
			fieldName = roleName + "_" + "CR_PROCESS_OPT_FIELD";
		}

		// Get the optional Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Optional Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessOptAttributes(Document doc) {

		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessOptAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessOptAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the array of Nodes of Read Only Attributes for
	 * specified role from the CR Process File.
	 */
	public Node[] getCRProcessROAttributes(Document doc, String roleName) {
		if (getDocument() != null && roleName != null
				&& roleName.equals("_$___CONSIDER_ALL_ROLES___$_")) {
			return getCRProcessROAttributes(doc);
		}
		String fieldName;
		if (roleName == null) {
			fieldName = "CR_PROCESS_READ_ONLY_FIELD";
		} else {
			fieldName = roleName + "_" + "CR_PROCESS_READ_ONLY_FIELD";
		}

		// Get the read only Field's object
		Node object = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		object = GetFirstObjectNodeByName(object.getFirstChild(), fieldName,
				"CR_PROCESS");

		if (object == null) {
			return new Node[0];
		} else {
			return nodeListToArray(getChildElementsByTagName(object, "ATTRIBUTE"));
		}
	}

	/**
	 * This function Returns the array of Nodes of Read Only Attributes that
	 * should be visible regardless of "visible to" role, from the CR Process
	 * File.
	 */
	public Node[] getCRProcessROAttributes(Document doc) {

		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			int rolesLength = rolesNodes.length;
			Node[][] array = new Node[rolesLength + 1][];
			for (int x = 0; x < rolesLength; ++x) {
				array[x] = getCRProcessROAttributes(doc, getNodeAttribute(
						rolesNodes[x], "NAME", "ROLE"));
			}
			array[rolesLength] = getCRProcessROAttributes(doc, null);
			return getUniqueAttributes(array);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns, in source attribute order, the first Node found
	 * for each source attribute across the per-role arrays passed.
	 */
	public Node[] getUniqueAttributes(Node[][] array) {
		try {
			Node[] rolesNodes = getSourceRoles(getDocument());
			Node[] attributes = getSourceAttributes(getDocument());
			NodeListImpl result = new NodeListImpl();
			boolean found = false;
			int totalAttributes = attributes.length;
			// Output follows the order of the source attributes, not the rows. A source attribute
			// found in no row is left out. Rows are searched in order, so a role's node wins over
			// the role-independent row, which is last.
			for (int i = 0; i < totalAttributes; ++i) {
				found = false;
				// Runs one slot past the role count, so every array passed must hold roles plus
				// one rows, as the all-roles methods build it. The roles are read again from
				// getDocument(), so the caller must have sized the array from that same document.
				for (int j = 0; j <= rolesNodes.length; ++j) {
					int totalObjects = array[j].length;
					for (int x = 0; x < totalObjects; ++x) {
						if (getNodeAttribute(array[j][x], "NAME", "ATTRIBUTE")
								.equals(
										getNodeAttribute(attributes[i], "NAME",
												"ATTRIBUTE"))) {
							found = true;
							result.appendNode(array[j][x]);
							// Stopping at the first match, together with the outer break, adds
							// each source attribute at most once.
							break;
						}
					}
					if (found)
						break;
				}
			}
			return nodeListToArray(result);
		} catch (Exception e) {
			log.info("Attribute List cannot be Parsed");
		}
		return null;
	}

	/**
	 * This function Returns the name of the IMAGE FILE for the XML Document
	 * Passed.
	 */
	public String getProcessImage(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "IMAGE_FILE", "CR_PROCESS");
	}

	/**
	 * This function Returns the CR Type attribute for the XML Document Passed.
	 */
	public String getProcessCRTypeAttribute(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		String result = getNodeAttribute(crNode, "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
		// A missing attribute becomes "", while a missing CR_PROCESS gives null, so callers must
		// handle both.
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * This function Returns the Read Security attribute for the XML Document
	 * Passed.
	 */
	public String getProcessReadSecurityAttribute(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		String result = getNodeAttribute(crNode, "READ_SECURITY_ATTRIBUTE",
				"CR_PROCESS");
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * This function Returns the <value> for Specified "name" Attribute from the
	 * XML Document passed.
	 */
	public String getCRProcessAttributeValue(Document doc, String name,
			String value) {

		// Walk the SOURCE_ATTRIBUTES list
		try {
			Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(),
					"CR_PROCESS", "SKIP");
			if (crNode == null) {
				log.info("CR_PROCESS is Invalid");
				return "";
			}
			if (!crNode.hasChildNodes()) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return "";
			}
			Node sourceNode = GetFirstObjectNodeByName(crNode.getFirstChild(),
					"SOURCE_ATTRIBUTES", "CR_PROCESS");
			if (sourceNode == null) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return "";
			}
			Node attNode = GetFirstObjectNodeByName(sourceNode.getFirstChild(),
					"ATTRIBUTE", "SOURCE_ATTRIBUTES");
			if (attNode == null) {
				log.info("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
				return "";
			}
			// The first ATTRIBUTE whose NAME matches wins. An ATTRIBUTE with no children ends the
			// whole search with "", even if a later one would match.
			for (; attNode != null; attNode = GetNextObjectNodeByName(attNode,
					"ATTRIBUTE")) {
				if (!attNode.hasChildNodes()) {
					log.info("ATTRIBUTE is Invalid");
					return "";
				}
				if (getNodeAttribute(attNode, "NAME", "ATTRIBUTE").compareTo(
						name) == 0) {
					// The value argument names which attribute of the matching ATTRIBUTE node is
					// returned.
					return getNodeAttribute(attNode, value, "ATTRIBUTE");
				}
			}
			log.info("Source Attribute cannot be Found");
		} catch (Exception e) {
			log.info("Source Attribute List cannot be Parsed");
		}
		return "";
	}

	/**
	 * This function Returns the name of the CR Process <Package> name for the
	 * XML Document Passed.
	 */
	public String getPackageName(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "NAME", "CR_PROCESS");
	}

	/**
	 * This function Returns the name of the CR Process <Package> Description for
	 * the XML Document Passed.
	 */
	public String getPackageDesc(Document doc) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		return getNodeAttribute(crNode, "DESCRIPTION", "CR_PROCESS");
	}

	/**
	 * This function Returns the Name of the Root Template for the XML Document
	 * Passed.
	 */
	public String getRootTemplate(Document doc, int baseType) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		// Any baseType other than 1, 2, 3, 4, 5 or 7 is logged and gives null.
		switch (baseType) {
		case 4:
			return getNodeAttribute(crNode, "BASE_QUERY", "CR_PROCESS");
		case 1:
			return getNodeAttribute(crNode, "BASE_SHOW", "CR_PROCESS");
		case 2:
			return getNodeAttribute(crNode, "BASE_SUBMIT", "CR_PROCESS");
		case 3:
			return getNodeAttribute(crNode, "BASE_TRANSITION", "CR_PROCESS");
		case 7:
			return getNodeAttribute(crNode, "BASE_COPY", "CR_PROCESS");
		case 5:
			return getNodeAttribute(crNode, "COMPLETE_REPORT", "CR_PROCESS");
		}
		log.info("Error: getRootTemplate(): Unknown Base Template Type");
		return null;
	}

	/**
	 * This function Returns the specified entry for the XML Document Passed.
	 */
	public String getCRProcessAttribute(Document doc, String attribute) {
		// Get the CR_PROCESS Node
		Node crNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS",
				"SKIP");
		if (crNode == null) {
			log.info("CR_PROCESS is Invalid");
			return "";
		}
		return getNodeAttribute(crNode, attribute, "CR_PROCESS");
	}

	/**
	 * This function saves the CRProcess File for future reference.
	 */
	public boolean SaveCRProcess(String tempFilePath, String fileName,
			PTError error) {
		if (PTUtility.getDebug()) {
			log.info(fileName);
			log.info(tempFilePath);
		}

		// The temp file must parse without a fatal error before anything is written.
		Document doc = LoadXMLDocument(tempFilePath, error);
		if (doc != null && !error.isFatalError()) {

			// An existing file must be writable.
			try {
				File file = new File(PTUtility.getCRProcessDir() + fileName);
				// The target is checked before writing, so a file name that escapes the CR Process
				// directory is never written.
				if (!isInCRProcessDir(file)) {
					log.info("CR Process File cannot be Created");
					error.setGeneralError("CR Process File cannot be Created");
					return false;
				}
				// A new file is allowed. An existing file is replaced only if it is writable.
				if (file.exists() && !file.canWrite()) {
					log.info("CR Process File cannot be Created");
					error.setGeneralError("CR Process File cannot be Created");
					return false;
				}
			} catch (Exception ex) {
				log.info("CR Process File cannot be Created");
				error.setGeneralError("CR Process File cannot be Created");
				return false;
			}
			try {
				writeDocument(tempFilePath, PTUtility.getCRProcessDir()
						+ fileName);
			} catch (FileNotFoundException ex) {
				log.info("CR_PROCESS:writeDocument: Failed to write file");
				error.setGeneralError("Failed to Save CRProcess File");
				return false;
			} catch (IOException ex) {
				log.info("CR_PROCESS:writeDocument: Failed to write file");
				error.setGeneralError("Failed to Save CRProcess File");
				return false;
			}
		} else {
			log.info("CR Process File cannot be Created");
			error.setGeneralError("CR Process File cannot be Created");
			return false;
		}
		return true;

	}

	/**
	 * This function checks that the file lies within the CR Process directory.
	 */
	private static boolean isInCRProcessDir(File file) throws IOException {
		String dir = PTUtility.getCRProcessDir();
		// An empty or null directory resolves against the working directory. Canonical paths
		// resolve "." and ".." segments, so a name such as "../x.xml" lands outside the base and
		// is refused.
		File base = new File(dir == null || dir.length() == 0 ? "." : dir)
				.getCanonicalFile();
		String target = file.getCanonicalPath();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "/data/crp2" from passing as inside
		// "/data/crp".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.startsWith(basePath);
	}

	/**
	 * This function return the Node Version attribute
	 * 
	 */
	private String getVersionOfXML(Node n) {
		Node fc = GetFirstAttributeNodeByName(n.getFirstChild(), "VERSION",
				"CR_PROCESS");
		// The version is "3.5" when no VERSION attribute exists, and a found value is trimmed.
		String value = "3.5";
		if (fc == null) {
			return value;
		}
		value = getElementValue(fc);
		return value.trim();
	}

}
