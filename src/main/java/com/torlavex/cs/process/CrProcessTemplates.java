/*
 * Builds a deployable package from a change-request process XML file. createLifeCycleHTML loads
 * the document through CrProcessMgr and builds a ConfigFile of roles, attributes, list boxes and
 * templates. It renders HTML forms and help pages through TemplateParser into in-memory tables
 * keyed by file name: a default show form, optional query forms, a form for every transition, and
 * a form for every state except START_HERE and COPY, each rendered once generically and once per
 * role that has attributes. CreatePackage then writes those tables, the configuration, README,
 * VERSION, WebType base files and reports into directories made by PackageInstaller. If a base
 * package template was named, its files are merged over the result last. Failures are reported on
 * the caller's PTError instead of being thrown.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds no instance fields, only the logger and constants. All per-build data lives in locals of
 * createLifeCycleHTML and is passed down as arguments. PackageInstaller's current package, user
 * and date are set through its static setters in CreatePackage.
 */
public class CrProcessTemplates {

	private static final Logger log = Logger.getLogger(CrProcessTemplates.class);

//---- Constants
	private static final int id_BASE_SHOW = 1;
	/**
	 * These constants, together with id_BASE_SHOW, are the selectors passed to
	 * CrProcessMgr.getRootTemplate to look up the process-level base template for show, submit,
	 * transition and copy forms. Each lookup falls back to a fixed file in the base templates
	 * directory when getRootTemplate returns an empty string: base_show.html, base_submit.html,
	 * base_transition.html or base_copy.html.
	 */
	private static final int id_BASE_SUBMIT = 2;
	private static final int id_BASE_TRANSITION = 3;
	private static final int id_BASE_COPY = 7;

	/**
	 * Resolves both paths canonically, so '..' segments and symbolic links are followed before
	 * comparing. The target counts as inside only when it lies strictly below the base: the prefix
	 * test appends a separator to the base, so the base itself is not inside and a sibling such as
	 * /data/pkgs2 does not match base /data/pkgs. An empty base stands for the working directory.
	 * A base that already ends in a separator, such as a filesystem root, is used as it is.
	 * Canonical resolution can throw IOException, which is passed to the caller.
	 */
	private static boolean isInsideDir(String sBaseDir, String sPath) throws IOException {
		String sBase = new File(sBaseDir.length() == 0 ? "." : sBaseDir).getCanonicalPath();
		String sTarget = new File(sPath).getCanonicalPath();
		return sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
	}

	/**
	 * Joins the base templates directory and a template name read from the process XML by plain
	 * concatenation. The directory value must end in a separator for the joined path to fall below
	 * it and pass the check. A name that escapes the directory, for example '../x.html', makes
	 * this throw IOException; every caller lets that exception propagate to its own catch, which
	 * ends the build.
	 */
	private static String getBaseTemplatePath(String sName) throws IOException {
		String sPath = PTUtility.getBaseTemplatesDir() + sName;
		if (!isInsideDir(PTUtility.getBaseTemplatesDir(), sPath))
			throw new IOException("Template is outside the base templates directory: " + sName);
		return sPath;
	}


	/**
	 * Writes the generated package to disk in a fixed order: README and VERSION, the optional
	 * image file, WebType base files, the process XML, the .cfg file, HTML templates, help files,
	 * reports, and finally the optional template merge. Each step stops at the first failure with
	 * a general error on Error, and files already written stay on disk. HTMLFiles and helpFiles
	 * map file names to content strings. reporttable maps file names to StringBuilders.
	 * webTypeTable maps a WebType key to the base file suffix that is copied when no file exists
	 * for the key itself.
	 */
	private void CreatePackage(
		String sXmlFileName,
		String sPackageName,
		String sTemplateName,
		String sUser,
		Hashtable HTMLFiles,
		ConfigFile config,
		String sReadme,
		String sVersion,
		String sImageName,
		Hashtable reporttable,
		StringBuilder roles,
		PTError Error,
		Hashtable webTypeTable,
		Hashtable helpFiles) {
		try {
			String createDir = null;
			// These static settings are made before the first BuildCreatePath call, and the
			// package name is passed to both setters. The install date is the default
			// Date.toString text of the current time.
			PackageInstaller.setCurrentPackage(sPackageName);
			PackageInstaller.setCurrentPackageName(sPackageName);
			PackageInstaller.setCurrentUsername(sUser);
			PackageInstaller.setInstallDate((new Date()).toString());
			// A null result means the directory could not be made. In that case the second call,
			// with false, is used only to build the path shown in the error message. Every later
			// directory step repeats this same pattern.
			createDir = PackageInstaller.BuildCreatePath(0, true);
			if (createDir == null) {
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(0, false));
				return;
			}
			// README and VERSION go into the first directory created here. This has to happen
			// before the image block, because that block reassigns createDir to a different
			// directory.
			if (PackageInstaller.WriteFile(createDir + "README.txt", sReadme) == false) {
				Error.setGeneralError("Failed to Create Template Configuration File: " + createDir + "README.txt");
				return;
			}
			if (PackageInstaller.WriteFile(createDir + "VERSION.txt", sVersion) == false) {
				Error.setGeneralError("Failed to Create Template Configuration File: " + createDir + "VERSION.txt");
				return;
			}
			// An image is handled only when the process names one. Only the image's file name is
			// written, with null content passed to WriteFile. The same name is also recorded
			// further down as the ChangeRequestProcessImage attribute at the head of the .cfg
			// text.
			if (sImageName != null) {
				if (sImageName.length() > 0) {
					createDir = PackageInstaller.BuildCreatePath(4, true);
					if (createDir == null) {
						Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(4, false));
						return;
					}
					// The image name comes from the process XML, so it is checked against its
					// target directory. A name containing '../' that would resolve outside that
					// directory is refused before anything is written.
					if (!isInsideDir(createDir, createDir + sImageName)) {
						Error.setGeneralError("Invalid ChangeRequest Image File name: " + sImageName);
						return;
					}
					if (PackageInstaller.WriteFile(createDir + sImageName, (String)null) == false) {
						Error.setGeneralError("Failed to Create ChangeRequest Image File: " + createDir + sImageName);
						return;
					}
				}
			}

			// The WebType directory is created only when webTypeTable has at least one entry. The
			// table is the one returned by crpmgr.getBaseWebTypeTable() in createLifeCycleHTML.
			Enumeration keys = webTypeTable.keys();
			String webTypeKey = null;
			String webTypeFile = null;
			String sDirName = null;
			if (keys.hasMoreElements()) {
				sDirName = PackageInstaller.BuildCreatePath(30, true);
				String tempsdir = PTUtility.getAttributeControlsDir();
				while(keys.hasMoreElements()) {
					webTypeKey = (String)keys.nextElement();
					webTypeFile = (String)webTypeTable.get(webTypeKey);
					// a base file under the WebType's own name means a custom WebType; copy that file as it is
					File test =  new File(tempsdir + "base." + webTypeKey);
					// Example: key MyType with value text. If base.MyType is absent from the
					// attribute-controls directory, base.text is copied into the package as
					// base.MyType. If base.MyType exists, that file is copied into the package
					// under the same name.
					if(!test.exists()){
						if (PackageInstaller.copy(tempsdir + "base." + webTypeFile, sDirName + "base." + webTypeKey) == false) {
							Error.setGeneralError("Failed to copy base WebType file: " + tempsdir + "base." + webTypeFile);
							return;
						}
					} else {
						log.debug("Custom WebType already exists; Copying existing file");
						if (PackageInstaller.copy(tempsdir + "base." + webTypeKey, sDirName + "base." + webTypeKey) == false) {
							Error.setGeneralError("Failed to copy custom WebType file: " + tempsdir + "base." + webTypeKey);
							return;
						}
					}
				}
			}

			// copy the xml file into the package
			sDirName = PackageInstaller.BuildCreatePath(29, true);
			if (sDirName == null) {
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(29, false));
				return;
			}
			// The source is read from the CR process directory under the same name the caller
			// passed in. This means sXmlFileName is a name relative to that directory, and the
			// copy in the package keeps that name.
			if (PackageInstaller.copy(PTUtility.getCRProcessDir() + sXmlFileName, sDirName + sXmlFileName) == false) {
				Error.setGeneralError("Failed to Copy XML File: " + sDirName + sXmlFileName);
				return;
			}
			// write the package configuration file
			String sEtcFile = null;
			sDirName = PackageInstaller.BuildCreatePath(11, true);
			if (sDirName == null) {
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(11, false));
				return;
			}
			sEtcFile = config.CfgData2DelimitedString(PTUtility.Line_Separator, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
			// Role lines built in createLifeCycleHTML are put in front of the serialized
			// configuration. The image attribute, when present, is then put in front of those. The
			// resulting .cfg therefore starts with the image entry, then the role lines, then the
			// configuration sections.
			if (roles.length() > 0)
				sEtcFile = roles.toString() + sEtcFile;
			if (sImageName != null) {
				if (sImageName.length() > 0) {
					// Builds a single-line entry in the same bracketed tag style used throughout
					// the configuration. Example for image flow.gif:
					// [CCM_ATTRIBUTE][NAME]ChangeRequestProcessImage[/NAME][ALIAS]flow.gif[/ALIAS][TYPE]CCM_STRING[/TYPE][/CCM_ATTRIBUTE],
					// followed by a line separator.
					StringBuilder imageNameEntry = new StringBuilder("");
					imageNameEntry.append("[CCM_ATTRIBUTE]");
					imageNameEntry.append("[NAME]");
					imageNameEntry.append("ChangeRequestProcessImage");
					imageNameEntry.append("[/NAME]");
					imageNameEntry.append("[ALIAS]");
					imageNameEntry.append(sImageName);
					imageNameEntry.append("[/ALIAS]");
					imageNameEntry.append("[TYPE]");
					imageNameEntry.append("CCM_STRING");
					imageNameEntry.append("[/TYPE]");
					imageNameEntry.append("[/CCM_ATTRIBUTE]");
					imageNameEntry.append(PTUtility.Line_Separator);
					imageNameEntry.append(sEtcFile);
					sEtcFile = imageNameEntry.toString();
				}
			}
			// The configuration file is named after the package. Example: package MyProcess is
			// written as MyProcess.cfg in the configuration directory created just above.
			if (PackageInstaller.WriteFile(sDirName + sPackageName + ".cfg",
					sEtcFile) == false) {
				Error
						.setGeneralError("Failed to Create Template Configuration File: "
								+ sDirName + sPackageName + ".cfg");
				return;
			}
			// create templates directory then populate it
			sDirName = PackageInstaller.BuildCreatePath(18, true);
			if (sDirName == null) {
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(18, false));
				return;
			}
			// Each template is written flat into the templates directory under its map key, which
			// createLifeCycleHTML builds either from fixed names or through
			// DbUtils.FileNameFilter. Hashtable enumeration has no fixed order, so the order of
			// writes can differ between runs, but the set of files written is the same.
			keys = HTMLFiles.keys();
			String sKey = null;
			String sValue = null;
			while (keys.hasMoreElements()) {
				sKey = (String) keys.nextElement();
				sValue = (String) HTMLFiles.get(sKey);
				if (PackageInstaller.WriteFile(sDirName + sKey, sValue) == false) {
					Error.setGeneralError("Failed to Create Template File: " + sKey);
					return;
				}
			}
			
			sDirName = PackageInstaller.BuildCreatePath(46, true);
			if (sDirName == null) {
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(46, false));
				return;
			}
			// Help files follow the same flat write into their own directory. This directory is
			// created even when helpFiles is empty, unlike the report directory below.
			keys = helpFiles.keys();
			while (keys.hasMoreElements()) {
				sKey = (String) keys.nextElement();
				sValue = (String) helpFiles.get(sKey);
				if (PackageInstaller.WriteFile(sDirName + sKey, sValue) == false) {
					Error.setGeneralError("Failed to Create Help File: " + sKey);
					return;
				}
			}

			// The report directory is made only when at least one report exists. Each value is the
			// StringBuilder built by CreateReport, so it is converted with toString before it is
			// written.
			if (reporttable.size() > 0) {
				Enumeration repVector = reporttable.keys();
				sDirName = PackageInstaller.BuildCreatePath(42, true);
				if (sDirName == null) {
					Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(42, false));
					return;
				}
				String repFile = null;
				while (repVector.hasMoreElements()) {
					repFile = (String) repVector.nextElement();
					if (PackageInstaller.WriteFile(sDirName + repFile, ((StringBuilder) reporttable.get(repFile)).toString()) == false) {
						Error.setGeneralError("Failed to Create Report File: " + repFile);
						return;
					}
				}
			}

			// Merging runs last, so every generated file is already in place and template files
			// with the same relative path are copied over them. A merge failure is recorded as a
			// general error naming the template, but the files already written stay.
			if (sTemplateName != null) {
				try {
					MergePackages(sTemplateName, sPackageName);
				} catch (Exception e) {
					Error.setGeneralError("Failed to Merge with Package: " + sTemplateName);
				}
			}
		} catch (Exception e) {
			Error.setGeneralError("Failed to Create Transition Package: " + e.getMessage());
			return;
		}
	}

	/**
	 * Copies every file of a base package template into the new package, keeping each file's
	 * relative layout. First all directories below the template are found recursively and
	 * recreated under the package. Then the template root is added to the list so that files
	 * sitting directly in it are copied as well. Example: template T with file T/wsconfig/x.txt is
	 * copied to P/wsconfig/x.txt under the base package directory.
	 */
	private void MergePackages(String sTemplate, String sPackage) throws Exception {
		String sBase = PackageInstaller.getBaseTemplateDir() + sTemplate;
		Vector vSrcDirs = GetRMergeDirs(sBase);
		int nSize = vSrcDirs.size();
		int i = 0;

		for (i = 0; i < nSize; i++) {
			// All directories are created before any copy so that each destination's parent
			// already exists. GetRMergeDirs lists each directory after its parent, so MkDir always
			// meets parents first.
			PackageInstaller.MkDir(GetMergeDirName(sTemplate, sPackage, (String) vSrcDirs.elementAt(i)));
		}
		// The root is added only after the directory loop, so it is used as a source of files but
		// is never recreated as a subdirectory.
		vSrcDirs.add(sBase);
		Vector vSrcFiles = GetRMergeFiles(vSrcDirs);
		nSize = vSrcFiles.size();
		String sSrcFile = null;
		String sDestFile = null;
		for (i = 0; i < nSize; i++) {
			sSrcFile = (String) vSrcFiles.elementAt(i);
			// Any file whose path contains <template>.cfg is skipped. createLifeCycleHTML has
			// already parsed the template's wsconfig/<template>.cfg into the configuration, and
			// the package gets its own .cfg written by CreatePackage.
			if (sSrcFile.indexOf(sTemplate + ".cfg") >= 0)
				continue;
			sDestFile = GetMergeDirName(sTemplate, sPackage, sSrcFile);
			PackageInstaller.copy((String) vSrcFiles.elementAt(i), sDestFile);
		}
	}

	/**
	 * Maps a path under the template to the same relative path under the package by cutting off
	 * the base template directory plus the template name. Example: base '/b/', template 'T' and
	 * path '/b/T/wsconfig' give the base package directory followed by 'P/wsconfig'. The argument
	 * must start with getBaseTemplateDir() + sTemplate, as every path built from those two values
	 * by the merge helpers does.
	 */
	private String GetMergeDirName(String sTemplate, String sPackage, String sSubTemplate) {
		String sMergeDir = PackageInstaller.getBasePackageDir();
		sSubTemplate = sSubTemplate.substring(PackageInstaller.getBaseTemplateDir().length() + sTemplate.length());
		sMergeDir = sMergeDir + sPackage + sSubTemplate;
		return sMergeDir;
	}

	/**
	 * Returns every directory below sDir at any depth, without sDir itself. nSize is fixed before
	 * the loop, so only the original children are recursed into here; deeper levels come back
	 * inside each recursive result. MergeVectors appends to vNewDirs in place, so the order is:
	 * immediate children, then each child's descendants in turn.
	 */
	private Vector GetRMergeDirs(String sDir) {
		Vector vNewDirs = GetMergeDirs(sDir);
		Vector V = null;
		int nSize = 0;
		int i = 0;
		if (vNewDirs.size() > 0) {
			nSize = vNewDirs.size();
			for (i = 0; i < nSize; i++) {
				V = GetRMergeDirs((String) vNewDirs.elementAt(i));
				vNewDirs = MergeVectors(vNewDirs, V);
			}
		}
		return vNewDirs;
	}

	/**
	 * Collects the plain files that sit directly inside each listed directory. Recursion depth
	 * comes from the directory list that is passed in, not from this method.
	 */
	private Vector GetRMergeFiles(Vector vNewDirs) {
		Vector vNewFiles = new Vector();
		Vector V = null;
		int nSize = vNewDirs.size();
		int i = 0;
		for (i = 0; i < nSize; i++) {
			V = GetMergeFiles((String) vNewDirs.elementAt(i));
			vNewFiles = MergeVectors(vNewFiles, V);
		}
		return vNewFiles;
	}

	/**
	 * Appends the elements of vSource to vTarget and returns vTarget itself. Callers reassigning
	 * the result therefore keep the same Vector object.
	 */
	private Vector MergeVectors(Vector vTarget, Vector vSource) {
		int nSize = vSource.size();
		int i = 0;
		for (i = 0; i < nSize; i++) {
			vTarget.add(vSource.elementAt(i));
		}
		return vTarget;
	}

	/**
	 * Lists the regular files directly inside sDirectory as full paths joined with
	 * PTUtility.File_Separator. A directory that is missing or unreadable, for which File.list
	 * returns null, yields an empty Vector and an info log line. A template lacking some folder
	 * therefore contributes nothing from it without failing the merge.
	 */
	private Vector GetMergeFiles(String sDirectory) {
		String[] fList = null;
		String sFile = null;
		Vector vList = new Vector();
		File sDir = null;
		int i = 0;

		try {
			sDir = new File(sDirectory);
			fList = sDir.list();
			if (fList == null) {
				log.info("Merge directory not found: " + sDirectory);
				return vList;
			}
		} catch (Exception e) {
			log.info("Merge directory not found: " + sDirectory);
			return vList;
		}
		for (i = 0; i < fList.length; i++) {
			try {
				sFile = sDirectory + PTUtility.File_Separator + fList[i];
				sDir = new File(sFile);
				if (sDir.isFile())
					vList.addElement(sFile);
			} catch (Exception e) {
				log.info("Merge directory read error: " + sDirectory);
			}
		}
		return vList;
	}

	/**
	 * Same listing as GetMergeFiles, but it keeps subdirectories instead of files. An empty result
	 * is what ends the recursion in GetRMergeDirs.
	 */
	private Vector GetMergeDirs(String sDirectory) {
		String[] fList = null;
		String sFile = null;
		Vector vList = new Vector();
		File sDir = null;
		int i = 0;
		try {
			sDir = new File(sDirectory);
			fList = sDir.list();
			if (fList == null) {
				log.info("Merge directory not found: " + sDirectory);
				return vList;
			}
		} catch (Exception e) {
			log.info("Merge directory not found: " + sDirectory);
			return vList;
		}
		for (i = 0; i < fList.length; i++) {
			try {
				sFile = sDirectory + PTUtility.File_Separator + fList[i];
				sDir = new File(sFile);
				if (sDir.isDirectory())
					vList.addElement(sFile);
			} catch (Exception e) {
				log.info("Merge directory read error: " + sDirectory);
			}
		}
		return vList;
	}

	/**
	 * Chooses the base template file for a transition form in three tiers: the lifecycle's own
	 * attribute, then the process-level root template, then a fixed default file. FROM_STATE
	 * START_HERE uses the submit chain, COPY uses the copy chain, and any other state uses the
	 * transition chain. Example: a transition from state Open, with empty BASE_TRANSITION and an
	 * empty root template, resolves to base_transition.html in the base templates directory. Names
	 * read from the XML go through getBaseTemplatePath, so a name escaping that directory throws.
	 */
	private String GetTransitionFormTemplate(CrProcessMgr crpmgr, Document xmlDoc, Node nLifeCycle, Node nTrans) throws Exception {
		try {
			String sFromState = crpmgr.getNodeAttribute(nTrans, "FROM_STATE", "TRANSITION");
			String sBase = null;
			if (sFromState.compareTo("START_HERE") == 0) {
				sBase = crpmgr.getNodeAttribute(nLifeCycle, "BASE_SUBMIT", "LIFE_CYCLE");
				if (sBase.length() > 0) {
					return getBaseTemplatePath(sBase);
				}
				sBase = crpmgr.getRootTemplate(xmlDoc, id_BASE_SUBMIT);
				if (sBase.length() > 0) {
					return getBaseTemplatePath(sBase);
				} else {
					return (PTUtility.getBaseTemplatesDir() + "base_submit.html");
				}
			} else if (sFromState.compareTo("COPY") == 0) {
				sBase = crpmgr.getNodeAttribute(nLifeCycle, "BASE_COPY", "LIFE_CYCLE");
				if (sBase.length() > 0) {
					return getBaseTemplatePath(sBase);
				}
				sBase = crpmgr.getRootTemplate(xmlDoc, id_BASE_COPY);
				if (sBase.length() > 0) {
					return getBaseTemplatePath(sBase);
				} else {
					return (PTUtility.getBaseTemplatesDir() + "base_copy.html");
				}
			}
			sBase = crpmgr.getNodeAttribute(nLifeCycle, "BASE_TRANSITION", "LIFE_CYCLE");
			if (sBase.length() > 0) {
				return getBaseTemplatePath(sBase);
			}
			sBase = crpmgr.getRootTemplate(xmlDoc, id_BASE_TRANSITION);
			if (sBase.length() > 0) {
				return getBaseTemplatePath(sBase);
			} else {
				return (PTUtility.getBaseTemplatesDir() + "base_transition.html");
			}
		} catch (Exception e) {
			// The catch only rethrows, so callers see the original exception, including the
			// IOException from getBaseTemplatePath.
			throw e;
		}
	}

	/**
	 * Picks the show template used for state forms: the lifecycle's BASE_SHOW first, then the
	 * process-level root template, then base_show.html. It is called once per state, so each
	 * lifecycle can override the process default for its own states.
	 */
	private String GetModifyFormTemplate(CrProcessMgr crpmgr, Document xmlDoc, Node nLifeCycle) throws Exception {
		try {
			// check if a base show exists for the life cycle
			String sBase = crpmgr.getNodeAttribute(nLifeCycle, "BASE_SHOW", "LIFE_CYCLE");
			if (sBase.length() > 0) {
				return getBaseTemplatePath(sBase);
			}

			// check for a base show defined at the CrProcess level
			sBase = crpmgr.getRootTemplate(xmlDoc, id_BASE_SHOW);
			if (sBase.length() > 0) {
				return getBaseTemplatePath(sBase);

			} else {
				return (PTUtility.getBaseTemplatesDir() + "base_show.html"); // use global default
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Gets the show template defined at the CR Process level, or the global
	 * default show template if none is defined.
	 * 
	 * @param crpmgr - the mgr object for the CR Process
	 * @param xmlDoc - the loaded CR Process document
	 * @return a String with the path of the show template
	 * @throws Exception if a data structure error occurs
	 */
	private String GetModifyFormTemplate(CrProcessMgr crpmgr, Document xmlDoc) throws Exception {
		// Unlike the three-argument overload, this one never consults a lifecycle, so
		// DefaultCRShow and its role variants use the same template whatever lifecycles exist.
		try {
			// check for a base show defined at the CrProcess level
			String sBase = crpmgr.getRootTemplate(xmlDoc, id_BASE_SHOW);
			if (sBase.length() > 0) {
				return getBaseTemplatePath(sBase);

			} else {
				return (PTUtility.getBaseTemplatesDir() + "base_show.html"); // use global default
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the form type recorded in the configuration for a transition's template. START_HERE
	 * and COPY transitions both count as submit forms. createLifeCycleHTML compares the result
	 * with problem_submit_form to decide whether a transition's name goes into the START_HERE or
	 * COPY value lists.
	 */
	private String GetTransitionFormType(CrProcessMgr crpmgr, Node nTrans) throws Exception {
		try {
			String sFromState = crpmgr.getNodeAttribute(nTrans, "FROM_STATE", "TRANSITION");
			if (sFromState.compareTo("START_HERE") == 0) {
				return "problem_submit_form";
			} else if (sFromState.compareTo("COPY") == 0) {
				return "problem_submit_form";
			}
			return "problem_attr_show_form";
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the delimited attribute-name list for one role on a state or a transition, in the
	 * order required, read-only, optional. For states (bState true) it falls back from the state
	 * to the lifecycle, and then to process-level attributes, but only when all three lists at a
	 * level are empty. Transitions never fall back. With bAddCrStatus, crstatus is appended unless
	 * it is already in the list. Any exception is logged and returns an empty string, which
	 * callers treat as meaning there is no form for that role.
	 */
	private String getAttrs(CrProcessMgr crpmgr, Document xmlDoc, Node nLifeCycle, Node nObject, boolean bState, boolean bAddCrStatus, String sRole) {
		try {
			Node[] nReqAttributes = null;
			Node[] nOptAttributes = null;
			Node[] nROAttributes = null;
			if (bState) {
				nReqAttributes = crpmgr.getStateReqAttributes(nObject, sRole);
				nOptAttributes = crpmgr.getStateOptAttributes(nObject, sRole);
				nROAttributes = crpmgr.getStateROAttributes(nObject, sRole);
				if (((nReqAttributes == null) || (nReqAttributes.length == 0))
						&& ((nOptAttributes == null) || (nOptAttributes.length == 0))
						&& ((nROAttributes == null) || (nROAttributes.length == 0))) {
					nReqAttributes = crpmgr.getLifecycleReqAttributes(nLifeCycle, sRole);
					nOptAttributes = crpmgr.getLifecycleOptAttributes(nLifeCycle, sRole);
					nROAttributes = crpmgr.getLifecycleROAttributes(nLifeCycle, sRole);
				}
				if (((nReqAttributes == null) || (nReqAttributes.length == 0))
						&& ((nOptAttributes == null) || (nOptAttributes.length == 0))
						&& ((nROAttributes == null) || (nROAttributes.length == 0))) {
					nReqAttributes = crpmgr.getCRProcessReqAttributes(xmlDoc, sRole);
					nOptAttributes = crpmgr.getCRProcessOptAttributes(xmlDoc, sRole);
					nROAttributes = crpmgr.getCRProcessROAttributes(xmlDoc, sRole);
				}
			} else {
				nReqAttributes = crpmgr.getTransitionReqAttributes(nObject, sRole);
				nOptAttributes = crpmgr.getTransitionOptAttributes(nObject, sRole);
				nROAttributes = crpmgr.getTransitionROAttributes(nObject, sRole);
			}

			// Null and empty results are both normalized to empty arrays, so the three loops below
			// need no null checks.
			if ((nReqAttributes == null) || (nReqAttributes.length == 0))
				nReqAttributes = new Node[0];
			if ((nOptAttributes == null) || (nOptAttributes.length == 0))
				nOptAttributes = new Node[0];
			if ((nROAttributes == null) || (nROAttributes.length == 0))
				nROAttributes = new Node[0];

			StringBuilder sAttributes = new StringBuilder();
			// Example, taking '|' as the delimiter: required [A], read-only [B] and optional [C]
			// give 'A|B|C'. A delimiter is added only when the builder already holds something, so
			// the list has no leading or trailing delimiter.
			for (int i = 0, nSize = nReqAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nReqAttributes[i], "NAME", "ATTRIBUTE"));
			}

			for (int i = 0, nSize = nROAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nROAttributes[i], "NAME", "ATTRIBUTE"));
			}

			for (int i = 0, nSize = nOptAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nOptAttributes[i], "NAME", "ATTRIBUTE"));
			}

			if (bAddCrStatus) {
				// The four tests cover crstatus at the start, at the end, in the middle, or as the
				// only entry. Example with '|' as the delimiter: 'crstatus|A' and 'A|crstatus'
				// already match and are left unchanged, while 'A|B' becomes 'A|B|crstatus' and an
				// empty list becomes 'crstatus'.
				if ((sAttributes.indexOf("crstatus" + PTUtility.getSystemData().GetDelimiter()) < 0)
					&& (sAttributes.indexOf(PTUtility.getSystemData().GetDelimiter() + "crstatus") < 0)
					&& (sAttributes.indexOf(PTUtility.getSystemData().GetDelimiter() + "crstatus" + PTUtility.getSystemData().GetDelimiter()) < 0)
					&& !sAttributes.toString().equals("crstatus")) {
					if (sAttributes.length() > 0)
						sAttributes.append(PTUtility.getSystemData().GetDelimiter());
					sAttributes.append("crstatus");
				}
			}

			return sAttributes.toString();
		} catch (Exception E) {
			log.info("CrProcessTemplates: getAttrs(): " + E.getMessage());
		}
		return "";
	}

	/**
	 * Process-level version. It uses only the CRProcess attribute lists for the role, in the same
	 * required, read-only, optional order, with no fallback and no crstatus. createLifeCycleHTML
	 * passes the pseudo-role _$___CONSIDER_ALL_ROLES___$_ to get the generic list, and each real
	 * role name for the role variants.
	 */
	private String getAttrs(CrProcessMgr crpmgr, Document xmlDoc, String sRole) {
		try {
			Node[] nReqAttributes = crpmgr.getCRProcessReqAttributes(xmlDoc, sRole);
			Node[] nOptAttributes = crpmgr.getCRProcessOptAttributes(xmlDoc, sRole);
			Node[] nROAttributes = crpmgr.getCRProcessROAttributes(xmlDoc, sRole);

			if ((nReqAttributes == null) || (nReqAttributes.length == 0))
				nReqAttributes = new Node[0];
			if ((nOptAttributes == null) || (nOptAttributes.length == 0))
				nOptAttributes = new Node[0];
			if ((nROAttributes == null) || (nROAttributes.length == 0))
				nROAttributes = new Node[0];

			StringBuilder sAttributes = new StringBuilder();
			for (int i = 0, nSize = nReqAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nReqAttributes[i], "NAME", "ATTRIBUTE"));
			}

			for (int i = 0, nSize = nROAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nROAttributes[i], "NAME", "ATTRIBUTE"));
			}

			for (int i = 0, nSize = nOptAttributes.length; i < nSize; ++i) {
				if (sAttributes.length() > 0)
					sAttributes.append(PTUtility.getSystemData().GetDelimiter());
				sAttributes.append(crpmgr.getNodeAttribute(nOptAttributes[i], "NAME", "ATTRIBUTE"));
			}

			return sAttributes.toString();
		} catch (Exception E) {
			log.info("CrProcessTemplates: getAttrs(): " + E.getMessage());
		}
		return "";
	}
	
	/**
	 * Normalizes a '|' separated column list whose entries are name:position:span, keeping the
	 * entries in their input order. Missing fields become empty strings and fields after the third
	 * are dropped. A position that Integer.parseInt rejects becomes -1, and a span that is not
	 * true or false in any letter case becomes false; an accepted span keeps its original case.
	 * Example: 'Status:2:TRUE|Owner:x' becomes 'Status:2:TRUE|Owner:-1:false'.
	 */
	private String sortAndVerify(String sList) {
		int nTokens = 0;
		// StringTokenizer skips empty tokens, so '||' or a trailing '|' adds no entry. A first
		// pass counts the tokens to size the array, and a second pass fills it.
		StringTokenizer stList = new StringTokenizer(sList, "|");
		while(stList.hasMoreTokens()) {
			nTokens++;
			stList.nextToken();
		}
		int index = 0;
		String[] sTokens = new String[nTokens];
		stList = new StringTokenizer(sList, "|");
		while(stList.hasMoreTokens())
			sTokens[index++] = stList.nextToken();
		
		String sNewList = "";
		
		for (int i=0;i<sTokens.length;i++) {
			// each entry is name:position:span
			String[] sEntry = new String[3];
			int iStart = 0;
			int iEnd = 0;
			for (int j=0;j<3;j++) {
				iEnd = sTokens[i].indexOf(":", iStart);
				// When no further ':' is found, the field runs to the end of the entry and iStart
				// stays at the end. Later fields then come out as empty strings instead of
				// throwing.
				if (iEnd == -1) {
					iEnd = sTokens[i].length();
				}
				sEntry[j] = sTokens[i].substring(iStart, iEnd);
				if (iEnd >= sTokens[i].length()) {
					iStart = iEnd;
				}
				else {
					iStart = iEnd + 1;
				}
			}
			try {
				Integer.parseInt(sEntry[1]);
			}
			catch (Exception e) {
				sEntry[1] = "-1";
			}
			if (sEntry[2].toLowerCase().compareTo("true") != 0 &&
				sEntry[2].toLowerCase().compareTo("false") != 0) {
				sEntry[2] = "false";
			}
			
			sTokens[i] = "";
			for (int j=0;j<sEntry.length;j++) {
				sTokens[i] = sTokens[i] + sEntry[j];
				if (j != (sEntry.length-1))
					sTokens[i] = sTokens[i] + ":";
			}
			sNewList = sNewList + sTokens[i];
			if (i != (sTokens.length-1))
				sNewList = sNewList + "|";
		}
		return sNewList;
	}
	
	/**
	 * Builds one report definition as XML text and returns it in a new one-entry Hashtable keyed
	 * by the derived file name, or null if anything throws. The file name is the query file name
	 * up to its first '.', followed by nReportIndex and .auto_xml. Example: 'crs.xml' with index 0
	 * gives 'crs0.auto_xml'. A name with no dot, or whose only dot is at index 0, keeps the whole
	 * name before the index and suffix.
	 */
	private Hashtable CreateReport( String sQueryFile,
															String sQueryName,
															String sQueryDesc,
															String sColumnList,
															String sSortOrder,
															int nReportIndex,
															String sLifeCycle ) {
		try {
			Hashtable ReportList = new Hashtable();
			String sNewQueryFile = null;
			int nExt = sQueryFile.indexOf(".");
			if (nExt > 0)
				sNewQueryFile = sQueryFile.substring(0, nExt) +
												Integer.toString(nReportIndex) + ".auto_xml";
			else
				sNewQueryFile = sQueryFile + Integer.toString(nReportIndex) + ".auto_xml";
				
			// sColumnList must already be in name:position:span form, as sortAndVerify produces.
			// An entry that splits into fewer than three non-empty parts makes nextToken throw,
			// and the method then returns null.
			StringTokenizer stColumns = new StringTokenizer(sColumnList, "|");
			boolean bSort = false;
			StringBuilder Report = new StringBuilder("");
			// Sorting info is used only for a non-null, non-empty sort order; otherwise every
			// column gets the unsorted block further down.
			if (sSortOrder != null) {
				if (sSortOrder.length() > 0)
					bSort = true;
			}
			Report.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
			Report.append("<CS_REPORT>" + PTUtility.Line_Separator);
			Report.append(" <MAIN_REPORT>" + PTUtility.Line_Separator);
			Report.append("  <NAME>" + sQueryName + "</NAME>" + PTUtility.Line_Separator);
			Report.append("  <DESCRIPTION>" + sQueryDesc + "</DESCRIPTION>" + PTUtility.Line_Separator);
			Report.append("  <TYPE>CHANGE_REQUEST</TYPE>" + PTUtility.Line_Separator);
			if (sLifeCycle != null) {
				Report.append("  <LIFECYCLE>" + sLifeCycle + "</LIFECYCLE>" + PTUtility.Line_Separator);
			}
			Report.append("  <ITEMS_PER_PAGE>25</ITEMS_PER_PAGE>" + PTUtility.Line_Separator);
			Report.append("  <PAGE>false</PAGE>" + PTUtility.Line_Separator);
			Report.append("  <RELOAD>true</RELOAD>" + PTUtility.Line_Separator);
			Report.append("  <QUERY_LIMIT>100</QUERY_LIMIT>" + PTUtility.Line_Separator);
			Report.append("  <STRING_LIMIT>3000</STRING_LIMIT>" + PTUtility.Line_Separator);
			Report.append("  <QUERY_STRING>cvtype='problem'</QUERY_STRING>" + PTUtility.Line_Separator);
			Report.append("  <MAIN_ATTRIBUTES>" + PTUtility.Line_Separator);
			
			while(stColumns.hasMoreTokens()) {
				StringTokenizer stEntries = new StringTokenizer(stColumns.nextToken(), ":");
				String sName = stEntries.nextToken();
				String sPos = stEntries.nextToken();
				String sSpan = stEntries.nextToken();
				Report.append("   <ATTRIBUTES>" + PTUtility.Line_Separator);
				Report.append("    <NAME>" + sName + "</NAME>" + PTUtility.Line_Separator);
				Report.append("    <SPAN>" + sSpan + "</SPAN>" + PTUtility.Line_Separator);
				Report.append("    <DISPLAY_POSITION>" + sPos + "</DISPLAY_POSITION>" + PTUtility.Line_Separator);
				
				// Sort Info
				if (bSort) {
					// Sort entries are attr:type:mode separated by '|'. SORT_POSITION is the
					// 1-based place of the matching entry in the sort list, counting the
					// non-matching entries before it. Example: sort 'a:t1:m1|b:t2:m2' gives column
					// b position 2 with type t2 and mode m2. All three parts are read before the
					// name test, so a malformed sort entry anywhere before the match throws.
					StringTokenizer stEntriesS = new StringTokenizer(sSortOrder, "|");
					boolean bMatched = false;
					int nSortPos = 0;
					while(stEntriesS.hasMoreTokens()) {
						nSortPos++;
						StringTokenizer stMatch = new StringTokenizer(stEntriesS.nextToken(), ":");
						String sMatchAttr = stMatch.nextToken();
						String sMatchType = stMatch.nextToken();
						String sMatchMode = stMatch.nextToken();
						if (!sMatchAttr.equals(sName))
							continue;
						bMatched = true;
						Report.append("    <SORTING>" + PTUtility.Line_Separator);
						Report.append("     <SORT_POSITION>" + Integer.toString(nSortPos) + "</SORT_POSITION>" + PTUtility.Line_Separator);
						Report.append("     <SORT_TYPE>" + sMatchType + "</SORT_TYPE>" + PTUtility.Line_Separator);
						Report.append("     <SORT_MODE>" + sMatchMode + "</SORT_MODE>" + PTUtility.Line_Separator);
						Report.append("    </SORTING>" + PTUtility.Line_Separator);
						break;
					}
					// A column with no matching sort entry gets position -1 with empty type and
					// mode, the same block written when no sort order is given at all.
					if (!bMatched) {
						Report.append("    <SORTING>" + PTUtility.Line_Separator);
						Report.append("     <SORT_POSITION>-1</SORT_POSITION>" + PTUtility.Line_Separator);
						Report.append("     <SORT_TYPE></SORT_TYPE>" + PTUtility.Line_Separator);
						Report.append("     <SORT_MODE></SORT_MODE>" + PTUtility.Line_Separator);
						Report.append("    </SORTING>" + PTUtility.Line_Separator);
					}
				}
				else {
					Report.append("    <SORTING>" + PTUtility.Line_Separator);
					Report.append("     <SORT_POSITION>-1</SORT_POSITION>" + PTUtility.Line_Separator);
					Report.append("     <SORT_TYPE></SORT_TYPE>" + PTUtility.Line_Separator);
					Report.append("     <SORT_MODE></SORT_MODE>" + PTUtility.Line_Separator);
					Report.append("    </SORTING>" + PTUtility.Line_Separator);
				}
				Report.append("   </ATTRIBUTES>" + PTUtility.Line_Separator);
			}
			Report.append("  </MAIN_ATTRIBUTES>" + PTUtility.Line_Separator);
			Report.append("  <USE_HEADER>true</USE_HEADER>" + PTUtility.Line_Separator);
			Report.append("  <HEADER_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("   <USE_TITLE>false</USE_TITLE>" + PTUtility.Line_Separator);
			Report.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			Report.append("   <USE_DATE>false</USE_DATE>" + PTUtility.Line_Separator);
			Report.append("   <USE_REPORT_NAME>false</USE_REPORT_NAME>" + PTUtility.Line_Separator);
			Report.append("   <USE_QUERY_NAME>false</USE_QUERY_NAME>" + PTUtility.Line_Separator);
			Report.append("   <USE_QUERY_STRING>false</USE_QUERY_STRING>" + PTUtility.Line_Separator);
			Report.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("  </HEADER_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  <USE_ATTR>true</USE_ATTR>" + PTUtility.Line_Separator);
			Report.append("  <ATTR_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("   <COLUMN_COUNT>2</COLUMN_COUNT>" + PTUtility.Line_Separator);
			Report.append("   <ADDITIONAL_SUB_REPORTS>" + PTUtility.Line_Separator);
			Report.append("   </ADDITIONAL_SUB_REPORTS>" + PTUtility.Line_Separator);
			Report.append("   <USE_BORDER>true</USE_BORDER>" + PTUtility.Line_Separator);
			Report.append("   <USE_BULK_OP>false</USE_BULK_OP>" + PTUtility.Line_Separator);
			Report.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("  </ATTR_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  <USE_FOOTER>true</USE_FOOTER>" + PTUtility.Line_Separator);
			Report.append("  <FOOTER_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("   <USE_TITLE>false</USE_TITLE>" + PTUtility.Line_Separator);
			Report.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			Report.append("   <USE_DATE>false</USE_DATE>" + PTUtility.Line_Separator);
			Report.append("   <USE_REPORT_NAME>false</USE_REPORT_NAME>" + PTUtility.Line_Separator);
			Report.append("   <USE_QUERY_NAME>false</USE_QUERY_NAME>" + PTUtility.Line_Separator);
			Report.append("   <USE_QUERY_STRING>false</USE_QUERY_STRING>" + PTUtility.Line_Separator);
			Report.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("  </FOOTER_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  <USE_IMAGE>false</USE_IMAGE>" + PTUtility.Line_Separator);
			Report.append("  <IMAGE_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  </IMAGE_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  <GROUPING_ATTRIBUTE></GROUPING_ATTRIBUTE>" + PTUtility.Line_Separator);
			Report.append("  <GROUPING_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			Report.append("   <USE_VALUE>false</USE_VALUE>" + PTUtility.Line_Separator);
			Report.append("   <CHARTS>" + PTUtility.Line_Separator);
			Report.append("   </CHARTS>" + PTUtility.Line_Separator);
			Report.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			Report.append("  </GROUPING_TEMPLATE>" + PTUtility.Line_Separator);
			Report.append("  <SUB_REPORTS>" + PTUtility.Line_Separator);
			Report.append("  </SUB_REPORTS>" + PTUtility.Line_Separator);
			Report.append(" </MAIN_REPORT>" + PTUtility.Line_Separator);
			Report.append("</CS_REPORT>" + PTUtility.Line_Separator);
			
			// The map holds the StringBuilder itself. createLifeCycleHTML moves it into
			// reporttable, and CreatePackage converts it with toString when writing the file.
			ReportList.put(sNewQueryFile, Report);
			return ReportList;
		}
		catch(Exception E) {
			log.info("CreateReport: Failed to Build Report Entry: " + E.getMessage());
		}
		return null;
	}

	
	/**
	 * Reports whether the existing list box entry for sAttribute already has exactly the
	 * dependencies named in sValue. No entry gives false. An empty sValue matches only an entry
	 * that has no dependencies. Otherwise the counts must agree and every parsed name must be
	 * found by GetDepAttrbyString. Example: an entry with dependencies B and C, and the value 'C'
	 * delimiter 'B', gives true, while the value 'B' alone gives false.
	 */
	private boolean hasSameDependencies(ConfigFile config, String sAttribute, String sValue) {
		try {
			ConfigEntry ce = config.GetListBoxEntry(sAttribute);
			if (ce == null)
				return false;

			if ((sValue == null) || (sValue.length() == 0)) {
				if (ce.SizeDepAttr() > 0)
					return false;
				else
					return true;
			}

			int index = 0;
			int nSize = 0;
			Vector V = PTUtility.parseValues(sValue, PTUtility.getSystemData().GetDelimiter());
			// The count check runs first, so a value naming fewer or more attributes fails without
			// searching the entry.
			if (ce.SizeDepAttr() != V.size())
				return false;
			nSize = V.size();
			for (int i=0; i < nSize; ++i) {
				index = ce.GetDepAttrbyString((String)V.elementAt(i));
				if (index == -1)
					return false;
			}
			return true;
		}
		catch (Exception x) {
			log.info("hasSameDependencies: Failed to Validate Attribute Entry: " + x.getMessage());
		}
		return false; // force Attribute Dependency entries to be rewritten
	}

	/**
	 * Replaces the dependency list of an existing list box entry with the names parsed from
	 * sValue, or only clears it when sValue is empty. Returns false when no entry exists or an
	 * exception occurs, so the caller can append a warning to Error.
	 */
	private boolean CreateNewDependencies(ConfigFile config, String sAttribute, String sValue) {
		try {
			ConfigEntry ce = config.GetListBoxEntry(sAttribute);
			if (ce == null)
				return false;
			if ((sValue == null) || (sValue.length() == 0)) {
				ce.ClearDepAttr(); // make sure config entry does not contain dependencies
			} else {
				Vector V = PTUtility.parseValues(sValue, PTUtility.getSystemData().GetDelimiter());
				ce.ClearDepAttr();
				ce.SetDepAttr(V);
			}
			return true;
		}
		catch (Exception x) {
			log.error("CreateNewDependencies: Failed to Validate Attribute Dependency Entries: " + x.getMessage());
		}
		return false; // an error occurred
	}

	/**
	 * Adds two configuration lines. The first is a CCM_LIST in section CCM_QUERY, named
	 * ccmListName_folder (or just ccmListName when the folder is null), holding sValues with
	 * APPEND set to true. The second is a CCM_DATALISTBOX tying sDataListName to the unsuffixed
	 * ccmListName. Example: ('All CRs', 'Bugs', 'CRQUERYPREDEFINED', 'CRQueryPreDefined') adds the
	 * list CRQueryPreDefined_Bugs and a data list box that names CRQueryPreDefined. Nothing is
	 * added when either name is null.
	 */
	private void addLFCCustomQueries(ConfigFile config, String sValues, String sUserQueryFolder, String sDataListName, String ccmListName) {
		if ((sDataListName != null) && (ccmListName != null)) {
			StringBuilder CCM_listEntry = new StringBuilder("");
			CCM_listEntry.append("[CCM_LIST]");
			CCM_listEntry.append("[NAME]");
			if (sUserQueryFolder != null)
				CCM_listEntry.append(ccmListName + "_" + sUserQueryFolder);
			else
				CCM_listEntry.append(ccmListName);
			CCM_listEntry.append("[/NAME]");
			CCM_listEntry.append("[SECTION]");
			CCM_listEntry.append("CCM_QUERY");
			CCM_listEntry.append("[/SECTION]");
			CCM_listEntry.append("[VALUES]");
			CCM_listEntry.append(sValues);
			CCM_listEntry.append("[/VALUES]");
			CCM_listEntry.append("[APPEND]");
			CCM_listEntry.append("true");
			CCM_listEntry.append("[/APPEND]");
			CCM_listEntry.append("[/CCM_LIST]");

			config.AddConfiguration(CCM_listEntry.toString(), "");
		
			CCM_listEntry = new StringBuilder("");
			CCM_listEntry.append("[CCM_DATALISTBOX]");
			CCM_listEntry.append("[NAME]");
			CCM_listEntry.append(sDataListName);
			CCM_listEntry.append("[/NAME]");
			CCM_listEntry.append("[LIST]");
			CCM_listEntry.append(ccmListName);
			CCM_listEntry.append("[/LIST]");
			CCM_listEntry.append("[/CCM_DATALISTBOX]");

			// append CCM_DATALISTBOX entry to the end of all other entries
			config.AddConfiguration(CCM_listEntry.toString(), "");
		}
		return;
	}

	/**
	 * Same two-line pattern as addLFCCustomQueries, but the list goes in section CCM_REPORT.
	 * createLifeCycleHTML calls it several times per lifecycle with the same names, once for each
	 * report format value, so the data list box line is added once per call.
	 */
	private void addLFCCustomReportFormats(ConfigFile config, String sValues, String sUserReportFolder, String sDataListName, String ccmListName) {
		if ((sDataListName != null) && (ccmListName != null)) {
			StringBuilder CCM_listEntry = new StringBuilder("");
			CCM_listEntry.append("[CCM_LIST]");
			CCM_listEntry.append("[NAME]");
			if (sUserReportFolder != null)
				CCM_listEntry.append(ccmListName + "_" + sUserReportFolder);
			else
				CCM_listEntry.append(ccmListName);
			CCM_listEntry.append("[/NAME]");
			CCM_listEntry.append("[SECTION]");
			CCM_listEntry.append("CCM_REPORT");
			CCM_listEntry.append("[/SECTION]");
			CCM_listEntry.append("[VALUES]");
			CCM_listEntry.append(sValues);
			CCM_listEntry.append("[/VALUES]");
			CCM_listEntry.append("[APPEND]");
			CCM_listEntry.append("true");
			CCM_listEntry.append("[/APPEND]");
			CCM_listEntry.append("[/CCM_LIST]");

			config.AddConfiguration(CCM_listEntry.toString(), "");

			CCM_listEntry = new StringBuilder("");
			CCM_listEntry.append("[CCM_DATALISTBOX]");
			CCM_listEntry.append("[NAME]");
			CCM_listEntry.append(sDataListName);
			CCM_listEntry.append("[/NAME]");
			CCM_listEntry.append("[LIST]");
			CCM_listEntry.append(ccmListName);
			CCM_listEntry.append("[/LIST]");
			CCM_listEntry.append("[/CCM_DATALISTBOX]");

			// append CCM_DATALISTBOX entry to the end of all other entries
			config.AddConfiguration(CCM_listEntry.toString(), "");
		}
		return;
	}

	/**
	 * Builds a complete package named sInputName from the process XML sXmlFileName, optionally
	 * layered on the base package template sTemplateName. The steps run in order: load the XML and
	 * check names, build role entries, read the template's .cfg, register attributes and list
	 * boxes, render the preferences, query and default show forms, then for each lifecycle its
	 * query, transition and state forms with help pages, and finally call CreatePackage. role,
	 * token, database, timestamp and sUser are passed unchanged into every template evaluation.
	 * Any failure sets a message on Error and returns early.
	 */
	public void createLifeCycleHTML(String sXmlFileName, String sInputName,
			String sTemplateName, String sUser, String role, String token,
			String database, String timestamp, PTError Error) {
		try {
			TemplateParser parser = new TemplateParser(true);
			CrProcessHelpGen HelpFiles = new CrProcessHelpGen();
			CrProcessMgr crpmgr = new CrProcessMgr();

			/** DOM object representing the loaded XML file */
			Document xmlDoc = null;

			// A document that cannot be loaded stops the build before any name checks or other
			// work.
			if ((xmlDoc = crpmgr.LoadCRProcessFile(sXmlFileName, Error)) == null) {
				Error
						.setGeneralError("Failed to Load ChangeRequest Process");
				return;
			}
			String sProcessName = sInputName;
			// The package and template names come from the caller, so both are checked to resolve
			// below their directories before they are used in any path. For example, '../other' is
			// rejected with an error naming the input.
			if (!isInsideDir(PackageInstaller.getPackagesDir(), PackageInstaller.getPackagesDir() + sProcessName)) {
				Error.setGeneralError("Invalid Package name: " + sProcessName);
				return;
			}
			if ((sTemplateName != null)
					&& !isInsideDir(PackageInstaller.getBaseTemplateDir(), PackageInstaller.getBaseTemplateDir() + sTemplateName)) {
				Error.setGeneralError("Invalid Package template name: " + sTemplateName);
				return;
			}
			File fFile = new File(PackageInstaller.getPackagesDir()
					+ sProcessName);
			// An existing package directory is never overwritten; the build stops with an error
			// instead.
			if (fFile.exists()) {
				Error.setGeneralError("Package: " + sProcessName
						+ " already exists");
				return;
			}
			String sProcessDesc = crpmgr.getPackageDesc(xmlDoc);
			if (sProcessDesc == null)
				sProcessDesc = "";
			String sImageForm = crpmgr.getProcessImage(xmlDoc);
			if (sImageForm == null)
				sImageForm = "";

			Node[] nLifeCycles = crpmgr.getLifeCycles(xmlDoc);
			// At least one lifecycle is required. The first lifecycle is the one passed as
			// LIFECYCLE to the process-wide preferences, query and default show forms.
			if (nLifeCycles.length == 0) {
				Error.setGeneralError("Package: " + sProcessName
						+ " contains no Lifecycles");
				return;
			}
			// HashTbl0 is the top-level variable map given to TemplateParser, and HashTbl1 is the
			// GENTEXT_DATA map nested inside it. Both are refilled before each evaluation and
			// cleared after it, so keys such as ROLE_NAME, NODE or LIFECYCLE_NAME never carry over
			// from one form into the next.
			Hashtable HashTbl0 = new Hashtable();
			Hashtable HashTbl1 = new Hashtable();
			Hashtable HashTbl2 = new Hashtable(); // generated template files
			ConfigFile config1 = new ConfigFile();
			Hashtable reporttable = new Hashtable();
			Hashtable HashTbl5 = new Hashtable(); // generated help files
			Node[] nRoles = crpmgr.getSourceRoles(xmlDoc);
			Node[] nAttrs = crpmgr.getSourceAttributes(xmlDoc);
			String sQueryAttrs = "";
			String sPrefs = "";
			StringBuilder sRoles = new StringBuilder("");
			try {
				// The first pass creates one empty buffer for each distinct CM role, so the second
				// pass can append to any of them without null checks.
				Hashtable htmpRoles = new Hashtable();
				for (int x = 0, nSize = nRoles.length; x < nSize; ++x) {
					Node[] nCMRoles = crpmgr.getCMRoles(nRoles[x]);
					for (int y = 0, nDSize = nCMRoles.length; y < nDSize; ++y) {
						htmpRoles.put(crpmgr.getNodeAttribute(nCMRoles[y],
								"NAME", "CMROLE"), new StringBuilder(""));
					}
				}
				// The second pass builds, for each CM role, the delimited list of process roles
				// mapped to it. Example: roles Dev and QA that both list CM role developer give
				// developer mapped to 'Dev', delimiter, 'QA'.
				for (int x = 0, nSize = nRoles.length; x < nSize; ++x) {
					String sRole = crpmgr.getNodeAttribute(nRoles[x], "NAME",
							"ROLE");
					Node[] nCMRoles = crpmgr.getCMRoles(nRoles[x]);
					for (int y = 0, nDSize = nCMRoles.length; y < nDSize; ++y) {
						String sCMRole = crpmgr.getNodeAttribute(nCMRoles[y],
								"NAME", "CMROLE");
						if (((StringBuilder) htmpRoles.get(sCMRole)).length() > 0) {
							((StringBuilder) htmpRoles.get(sCMRole))
									.append(PTUtility.getSystemData().GetDelimiter());
						}
						((StringBuilder) htmpRoles.get(sCMRole))
								.append(sRole);
					}
				}
				
				// HashTemp merges the system roles with the process roles. Being a Hashtable, it
				// drops duplicates, and its keys become the values of the ROLES list box in no
				// fixed order.
				Vector Temp = PTUtility.getSystemData().GetRoles();
				Hashtable HashTemp = new Hashtable();
				for(int i=0;i<Temp.size();i++)
					HashTemp.put((String)Temp.elementAt(i), "");
				
				String sDescription = null;
				String sRoleName = null;
				for (int x = 0, nSize = nRoles.length; x < nSize; ++x) {
					sRoleName = crpmgr.getNodeAttribute(nRoles[x], "NAME",
							"ROLE");
					sDescription = crpmgr.getNodeAttribute(nRoles[x], "DESCRIPTION", "ROLE");
					HashMap<String,String> hmAppend = new HashMap<String,String>(1);
					hmAppend.put("CRLF", " ");
					sDescription = StringUtils.encodeString(sDescription, hmAppend);

					HashTemp.put(sRoleName, "");
					// Each process role becomes one CCM_SYSTEM line in sRoles, which CreatePackage
					// places near the top of the .cfg text. The Admin role's line is the only one
					// prefixed with '#'.
					if (sRoleName.equals("Admin")) {
						sRoles.append("#" + "[CCM_SYSTEM]" + "[ROLE]" + "[NAME]"
								+ sRoleName + "[/NAME]" + "[DESCRIPTION]" + sDescription + "[/DESCRIPTION]" + "[/ROLE]" + "[/CCM_SYSTEM]" + PTUtility.Line_Separator);
					} else {
						sRoles.append("[CCM_SYSTEM]" + "[ROLE]" + "[NAME]"
								+ sRoleName + "[/NAME]" + "[DESCRIPTION]" + sDescription + "[/DESCRIPTION]" + "[/ROLE]" +  "[/CCM_SYSTEM]" + PTUtility.Line_Separator);
					}
				}
				Enumeration Keys = HashTemp.keys();
				Vector NewVector = new Vector();
				while (Keys.hasMoreElements()) {
					NewVector.addElement(Keys.nextElement());
				}
				
				// Then one CCM_SYSTEM line is added for each CM role, listing the process roles
				// gathered for it as WEB_ROLES.
				Keys = htmpRoles.keys();
				while (Keys.hasMoreElements()) {
					String sKey = (String) Keys.nextElement();
					sRoles.append("[CCM_SYSTEM]" + "[CCM_ROLE]" + sKey + "[/CCM_ROLE]" + "[WEB_ROLES]"
							+ ((StringBuilder) htmpRoles.get(sKey)).toString()
							+ "[/WEB_ROLES]" + "[/CCM_SYSTEM]" + PTUtility.Line_Separator);
				}
				config1.NewListBox("ROLES", "", "", "", PTUtility.getEtcDir(), "",
						"", "", "SYSTEM");
				ConfigEntry SingleLB = config1.GetListBoxEntry("ROLES");
				SingleLB.SetValues(NewVector);
				
				config1.NewListBox("CCM_ROLES", crpmgr.getCRProcessAttribute(
						xmlDoc, "CCM_ROLES"), "", "", PTUtility.getEtcDir(), "",
						"", "", "SYSTEM");
				// With a base template, each non-empty role line is also parsed into config1 now.
				// Without a template, the role lines reach the package only as the text prefix
				// that CreatePackage adds to the .cfg.
				if (sTemplateName != null) {
					if(sRoles.length() > 0)
					{
						String sTemp = sRoles.toString();
						Vector sTokens = PTUtility.parseValues(sTemp, PTUtility.Line_Separator);
						sTemp = null;
						for(int z=0;z<sTokens.size();z++)
						{
							sTemp = (String)sTokens.elementAt(z);
							if(sTemp.length() > 0)
							{
								config1.ParseConfiguration(sTemp);
								sTemp = null;
							}
						}
					}
				}
				
			} catch (Exception E) {
				log
						.error("CrProcessTemplates: createLifeCycleHTML: Failed to Parse Role Data: "
								+ E.getMessage());
				Error.setGeneralError("Failed to Parse Role Data");
				return;
			}
			
			if (sTemplateName != null) {
				
				try {
					// Reads <base template dir>/<template>/wsconfig/<template>.cfg line by line
					// into config1, using the system's Java charset. This happens before
					// attributes are registered, so list boxes and value list boxes already
					// defined there are kept: the attribute loop below creates only entries that
					// do not exist yet.
					String strFile = PackageInstaller.getBaseTemplateDir() + sTemplateName + PTUtility.File_Separator + "wsconfig" + PTUtility.File_Separator + sTemplateName + ".cfg";
					BufferedReader bInput = new BufferedReader(new InputStreamReader(
						new FileInputStream(strFile), PTUtility.getSystemData().GetJavaStringCharSet()));
					String strLine = null;
					try
                    {
                       while ((strLine = bInput.readLine()) != null) {                              // read till end of file
                            if (strLine.length() > 0) {
                                  config1.ParseConfiguration(strLine);
                            }
                       }
                    }
                    catch (Exception ex) {
                        if (PTUtility.getDebug()) // use global debug flag
                            log.error("Merge Directory does not have a Listbox configuration file");
                    } finally
		         {
			    // The reader is closed in finally, whether or not parsing a line threw.
			    IoUtils.closeQuietly(bInput);
		         }
						
				} catch (Exception E) {
					// a missing template configuration file is not an error
				}
			}
			
			try {
				String sCcmAttr = "CCM_VALUELISTBOX"; // define value list box
														// attribute type
				String sTransAlias = PTUtility.getSystemData().getResourceString(
						"java0592"); // set initial global alias
				Hashtable ValueListBoxAttributes = new Hashtable();
				StringBuilder sAttrHTML = new StringBuilder();
				// START_HERE and COPY are registered as value list box attributes that share one
				// alias map. Their value lists are filled only at the end of the method, from the
				// submit and copy transitions found in every lifecycle.
				ValueListBoxAttributes.put("[ALIAS]", sTransAlias);
				config1.NewAttribute("START_HERE", sCcmAttr,
						ValueListBoxAttributes);
				config1.NewAttribute("COPY", sCcmAttr,
						ValueListBoxAttributes);

				// bSameDependencies records, for each attribute index in sorted order, whether its
				// list box already matched DEPENDENT_ATTRS. The second loop rebuilds nested list
				// boxes only for attributes that did not match.
				boolean[] bSameDependencies = new boolean[nAttrs.length];
				boolean bMisMatchDependencies = false;
				HelpFiles.addSubMenu(PTUtility.getSystemData().getResourceString("help0001"), "crprocess", "menu", "crprocess.html");
				HelpFiles.addMenuItem(PTUtility.getSystemData().getResourceString("help0003"), "attrs.html", "crprocess");
				HashTbl5.put("crprocess.html", HelpFiles.createDescriptionPage(crpmgr.getPackageDesc(xmlDoc), "../../ptimages/" + sImageForm));
				HashTbl5.put("heading.html", HelpFiles.createHeadingPage());
				HashTbl5.put("index.html", HelpFiles.createFramesetFile("crprocess.html"));
				// nAttrs is sorted in place with crpmgr as the Comparator. Both attribute loops
				// walk the same sorted array, so index x refers to the same attribute in
				// bSameDependencies.
				Arrays.sort(nAttrs, crpmgr);
				for (int x = 0, nAttrSize = nAttrs.length; x < nAttrSize; ++x) {
					String sAttrName = crpmgr.getNodeAttribute(nAttrs[x],
							"NAME", "ATTRIBUTE");
					String sAttrDesc = crpmgr.getNodeAttribute(nAttrs[x],
							"DESCRIPTION", "ATTRIBUTE");
					String sWebType = crpmgr.getBaseWebType(crpmgr
							.getNodeAttribute(nAttrs[x], "WEB_TYPE",
									"ATTRIBUTE"));
					String sAttrAlias = crpmgr.getNodeAttribute(nAttrs[x],
							"ALIAS", "ATTRIBUTE");
					String sDependencies = crpmgr.getNodeAttribute(nAttrs[x],
							"DEPENDENT_ATTRS", "ATTRIBUTE");

					bSameDependencies[x] = false;
					if (sAttrDesc == null)
						sAttrDesc = "";

					// check if this attribute is set to be a query attribute
					boolean bIsQuery = false;
					boolean bIsReport = false;
					// Any exception while reading a marker attribute leaves its flag false, so a
					// missing marker behaves like one set to false.
					try {
						String sMarker = crpmgr.getNodeAttribute(nAttrs[x],
								"QUERY_ATTRIBUTE", "ATTRIBUTE");
						if (sMarker.compareTo("true") == 0)
							bIsQuery = true;
					} catch (Exception E) {
					}
					
					try {
						String sMarker = crpmgr.getNodeAttribute(nAttrs[x],
								"REPORT_ATTRIBUTE", "ATTRIBUTE");
						if (sMarker.compareTo("true") == 0)
							bIsReport = true;
					} catch (Exception E) {
					}
					
					// check if this attribute is set to be a preferences
					// attribute
					boolean bIsPref = false;
					// The loop body runs only once, because both the normal path and the catch
					// break. It behaves like the two try blocks above.
					while (true) {
						try {
							String sMarker = crpmgr.getNodeAttribute(nAttrs[x],
									"USER_PREF_ATTRIBUTE", "ATTRIBUTE");
							if (sMarker.compareTo("true") == 0)
								bIsPref = true;
							break;
						} catch (Exception E) {
							break;
						}
					}

					// Query attribute names are collected in sorted order into sQueryAttrs, which
					// later becomes the attribute list of every query template.
					if (bIsQuery) {
						if (sQueryAttrs.length() > 0)
							sQueryAttrs += PTUtility.getSystemData()
									.GetDelimiter(); // format query attributes
														// as a string delimited
														// string
						sQueryAttrs += sAttrName;
					}

					if (bIsPref) {
						if (sPrefs.length() > 0)
							sPrefs += PTUtility.getSystemData().GetDelimiter(); // format preferences attributes as a delimited string
						sPrefs += sAttrName;
						/**
						 * create a matching user attribute for optional
						 * customization of preferences
						 **/
						config1.NewUserProfile("user_" + sAttrName, sWebType,
								true, sAttrName);
					}
				
					// Help text for the attribute page is accumulated here, and attrs.html is
					// finalized after the loop.
					sAttrHTML = HelpFiles.addAttrHTML(sAttrHTML, sAttrDesc, sAttrAlias, sAttrName, bIsQuery, bIsReport, bIsPref, sDependencies, crpmgr, xmlDoc);
					ValueListBoxAttributes = new Hashtable();
					ValueListBoxAttributes.put("[ALIAS]", sAttrAlias);
					config1.NewAttribute(sAttrName, sWebType,
							ValueListBoxAttributes);
					// Only list boxes and value list boxes get extra entries here; other control
					// types need nothing beyond the NewAttribute call.
					switch (PTUtility.getControlType(sWebType)) {
						case 11: { // list box
							// When a list box from the template's .cfg already has these
							// dependencies, nothing changes. Otherwise a missing entry is created
							// from LISTBOX_VALUES, or the system default, with the XML
							// dependencies. An existing entry with different dependencies has them
							// replaced to follow the XML, and a warning is appended.
							bSameDependencies[x] = hasSameDependencies(config1, sAttrName, sDependencies);
							if (!bSameDependencies[x]) {
								// try for not null
								if (config1.GetListBoxEntry(sAttrName) == null) {
									String sListBoxValues = crpmgr
										.getNodeAttribute(nAttrs[x],
												"LISTBOX_VALUES",
												"ATTRIBUTE");
									if ((sListBoxValues == null)
											|| (sListBoxValues.length() == 0))
									{
										sListBoxValues = PTUtility.getSystemData().GetListboxDefault();
									}
									config1.NewListBox(sAttrName, sListBoxValues, "",
										"", PTUtility.getEtcDir(), "", sDependencies,
										"", "ATTRIBUTE");
								} else {
									bMisMatchDependencies = true; // record that attribute dependecies did not match the listbox setting
									Error.appendMessage("Attribute dependencies did not match the pt_listbox.cfg file setting: " + sAttrName);
									// Force dependency entry settings to work with the Attribute settings
									if (CreateNewDependencies(config1, sAttrName, sDependencies) == false)
										Error.appendMessage("New attribute dependency settings could not be created correctly: " + sAttrName);
								}
							}
						}
						break;
						case 71: // value list box
						{
									// try for not null
							if (config1.GetValueListBoxEntry(sAttrName) == null)
							{
								String sListBoxValues = crpmgr
									.getNodeAttribute(nAttrs[x],
											"LISTBOX_VALUES",
											"ATTRIBUTE");
								String sListBoxLabels = crpmgr
								 .getNodeAttribute(nAttrs[x],
											"LISTBOX_LABELS",
											"ATTRIBUTE");
								if ((sListBoxValues == null)
										|| (sListBoxValues.length() == 0))
								{
									sListBoxValues = PTUtility.getSystemData().GetListboxDefault();
								}
								if ((sListBoxLabels == null)
										|| (sListBoxLabels.length() == 0))
								{
									sListBoxLabels = PTUtility.getSystemData().GetListboxDefault();
								}
								config1.NewValueListBox(sAttrName, sListBoxValues,
										sListBoxLabels);
							}
							break;
						}
						default:
							break;
					}// switch
				}// for x
				HashTbl5.put("attrs.html", HelpFiles.finalizeAttrHTML(sAttrHTML));
				HashTbl5.put("help_attrs.html", HelpFiles.createFramesetFile("attrs.html"));
				
				// A single hint is appended after all per-attribute mismatch warnings, not one
				// hint per attribute.
				if (bMisMatchDependencies)
					Error.appendMessage("Use the Listbox Manager to verify values");

				// only need to write these values when they are different that the Attribute Dependencies
				Vector vList;
				String sEntry = null;
				ConfigEntry SingleLB = null;
				String sTemp = null;
				// Second pass: for each list box whose dependencies did not already match, every
				// dependent attribute gets a nested list box for each value of the parent.
				// Example: parent Product with values a and b, and dependency Version, gives
				// nested boxes VERSION_A and VERSION_B. The Version entry's dependent values
				// become 'VERSION_A', delimiter, 'VERSION_B'.
				for (int x = 0, nAttrSize = nAttrs.length; x < nAttrSize; ++x) {
					String sDependencies = crpmgr.getNodeAttribute(nAttrs[x],
							"DEPENDENT_ATTRS", "ATTRIBUTE"); // returns dependent attributes
					if ((sDependencies != null) && (sDependencies.length() > 0)) {
						// dependencies exist so get values for nested list boxes
						String sAttrName = crpmgr.getNodeAttribute(nAttrs[x], "NAME",
								"ATTRIBUTE");
						String sWebType = crpmgr.getBaseWebType(crpmgr
								.getNodeAttribute(nAttrs[x], "WEB_TYPE",
										"ATTRIBUTE"));
						// SingleLB is looked up before the switch and the list box branch relies
						// on it, as well as on each dependent's entry, being present. An exception
						// in that branch is only logged, so the remaining attributes are still
						// processed.
						SingleLB = config1.GetListBoxEntry(sAttrName);

						switch (PTUtility.getControlType(sWebType)) {
							case 11: { // list box
								try {
									if (bSameDependencies[x] == false) {
										vList = PTUtility.parseValues(
												sDependencies, PTUtility
														.getSystemData().GetDelimiter());
										String sDelimValues = null;
										ConfigEntry NewEntry = null;
										for (int y = 0, nListSize = vList.size(); y < nListSize; ++y) {
											sEntry = (String) vList.elementAt(y);
											sDelimValues = "";
											for (int h = 0; h < SingleLB
													.SizeValues(); h++) {
												// Build up delimited string for values of target attribute
												// Also create listbox config entries for newly created nested listboxes
												if (sDelimValues.length() > 0)
													sDelimValues += PTUtility
															.getSystemData().GetDelimiter();
												sTemp = sEntry.toUpperCase() + "_"
														+ SingleLB.GetValuebyIndex(h)
																.toUpperCase();
												sDelimValues += sTemp;
												if (config1.GetListBoxEntry(sTemp) == null) {
													// if the nested listbox does not exist create it with the default list box values
													config1.NewListBox(sTemp,
															PTUtility.getSystemData().GetListboxDefault(),
															"", "",
															PTUtility.getEtcDir(),
															"", "", "", "SUBLISTBOX");
												}
											}
											// get handle to dependent attribute's entries
											NewEntry = config1.GetListBoxEntry(sEntry);
											// clear list if previous entries
											NewEntry.ClearDepValues();
											// set list of dependencies
											NewEntry.SetDepValues(PTUtility
													.parseValues(
															sDelimValues,
															PTUtility
																	.getSystemData()
																	.GetDelimiter())); // SET 2D Values here
										}// for y
									}
								} catch (Exception E1) {
									log.error("CrProcessTemplates: createLifeCycleHTML: Failed to set Source Attribute Dependent Listboxes: " + E1.getMessage());
								}	
							}
							break;
							default:
								break;
						}// switch
					}// end dependency check
				}	// end for attribute loop
			} catch (Exception E) {
				log
						.error("CrProcessTemplates: createLifeCycleHTML: Failed to Parse Source Attributes: "
								+ E.getMessage());
				Error.setGeneralError("Failed to Parse Source Attributes");
				return;
			}

			// The preferences form is rendered from base_user_preferences.html in the base
			// templates directory with the first lifecycle. It is registered as template
			// user_preferences with the preference attribute list sPrefs and the form type
			// admin_form.
			String sPrefTemplate = "base_user_preferences.html";
			if (sPrefTemplate.length() > 0) {
				HashTbl1.put("CRP_XML", crpmgr);
				if (sTemplateName != null) {
					HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
				}
				HashTbl1.put("DOCUMENT", xmlDoc);
				HashTbl1.put("LIFECYCLE", nLifeCycles[0]);
				HashTbl1.put("PACKAGE_NAME", sProcessName + " User Preferences");
				HashTbl1.put("PACKAGE_DESC", sProcessDesc);
				HashTbl1.put("PROCESS_IMAGE", sImageForm);
				HashTbl1.put("PT_DATASTRUCT", config1);
				HashTbl1.put("FILE_NAME", "preferences.html");
				HashTbl0.put("PT_ERROR", Error);
				HashTbl0.put("GENTEXT_DATA", HashTbl1);
				HashTbl0.put("role", role);
				HashTbl0.put("token", token);
				HashTbl0.put("timestamp", timestamp);
				HashTbl0.put("user", sUser);
				HashTbl0.put("database", database);
				String sTemplateForm = "admin_form";
				String sTemplatePath = PTUtility.getBaseTemplatesDir()
						+ sPrefTemplate;
				
				// Template problems are reported through the PTError placed in HashTbl0 as
				// PT_ERROR, so the isFatalError check after every evaluate is what stops the
				// build.
				String sPrefFile = parser.evaluate(HashTbl0, new File(sTemplatePath));

				if (Error.isFatalError()) {
					Error
							.appendMessage("Failed to Parse the User Preferences Template");
					return;
				}
				HashTbl0.clear();
				HashTbl1.clear();
				String sPrefFileName = "preferences.html";
				HashTbl2.put(sPrefFileName, sPrefFile);
				Hashtable TemplateFiles = new Hashtable();
				// [FILE] points at the generic file, relative to the package. Role-specific
				// variants of other forms are added under [RoleName] keys in the same map.
				TemplateFiles.put("[FILE]", sProcessName + "/" + sPrefFileName);
				config1.NewTemplate("user_preferences", TemplateFiles, sTemplateForm, sPrefs);
				// Create User Preferences Help Page
				Node[] userAttrs = crpmgr.getUserPrefAttributes(xmlDoc, nLifeCycles[0]);
				Arrays.sort(userAttrs, crpmgr);
				StringBuilder sAttrHTML = new StringBuilder();
				for(int i=0,nSize=userAttrs.length;i<nSize;i++) {
					sAttrHTML = HelpFiles.addAttrHTML(sAttrHTML, crpmgr.getNodeAttribute(userAttrs[i], "ALIAS", "ATTRIBUTE"), 
										crpmgr.getNodeAttribute(userAttrs[i], "DESCRIPTION", "ATTRIBUTE"));
				}
				HelpFiles.addMenuItem(PTUtility.getSystemData().getResourceString("help0026"), sPrefFileName, "crprocess");
				HashTbl5.put(sPrefFileName, HelpFiles.finalizeAttrHTML(sAttrHTML));
				HashTbl5.put("help_" + sPrefFileName, HelpFiles.createFramesetFile(sPrefFileName));
			}
				
			// Process-level query form. It is rendered once generically and once for every role
			// from the BASE_QUERY template; an empty BASE_QUERY skips the whole block. Unlike show
			// forms, a role query form is made for every role, whether or not the role has
			// attributes.
			String sBaseQuery = crpmgr.getCRProcessAttribute(xmlDoc, "BASE_QUERY");
			if(sBaseQuery.length() > 0)
			{
				String sPackage = crpmgr.getPackageName(xmlDoc);
				HashTbl1.put("CRP_XML", crpmgr);
				if (sTemplateName != null) {
					HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
				}
				HashTbl1.put("DOCUMENT", xmlDoc);
				HashTbl1.put("LIFECYCLE", nLifeCycles[0]);
				HashTbl1.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", sPackage));
				HashTbl1.put("PACKAGE_DESC", sProcessDesc);
				HashTbl1.put("PROCESS_IMAGE", sImageForm);
				HashTbl1.put("PT_DATASTRUCT", config1);
				// The same filtered name is used for FILE_NAME and for the stored key, so the
				// template is given the file name its output is written under.
				HashTbl1.put("FILE_NAME", DbUtils.FileNameFilter(sPackage + "_cq" + ".html"));
				HashTbl0.put("PT_ERROR", Error);
				HashTbl0.put("GENTEXT_DATA", HashTbl1);
				HashTbl0.put("role", role);
				HashTbl0.put("token", token);
				HashTbl0.put("timestamp", timestamp);
				HashTbl0.put("user", sUser);
				HashTbl0.put("database", database);
				String sQueryForm = "query_form";
				String sTemplateForm = getBaseTemplatePath(sBaseQuery);
				
				String sQueryFile = parser.evaluate(HashTbl0, new File(sTemplateForm));

				if (Error.isFatalError()) {
					Error
							.appendMessage("Failed to Parse the Query Template");
					return;
				}
				HashTbl0.clear();
				HashTbl1.clear();
				String sFileName = DbUtils.FileNameFilter(sPackage + "_cq" + ".html");
				HashTbl2.put(sFileName, sQueryFile);
				Hashtable TemplateFiles = new Hashtable();
				TemplateFiles.put("[FILE]", sProcessName + "/" + sFileName);
			
				// CYCLE THRU ROLES TO CREATE QUERYFORMS
				for(int x = 0, nSize=nRoles.length;x<nSize;x++)
				{
					String sRoleName = crpmgr.getNodeAttribute(nRoles[x], "NAME", "ROLE");
					
					HashTbl1.put("CRP_XML", crpmgr);
					if (sTemplateName != null) {
						HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
					}
					HashTbl1.put("DOCUMENT", xmlDoc);
					HashTbl1.put("LIFECYCLE", nLifeCycles[0]);
					HashTbl1.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", sPackage));
					HashTbl1.put("PACKAGE_DESC", sProcessDesc);
					HashTbl1.put("PROCESS_IMAGE", sImageForm);
					HashTbl1.put("PT_DATASTRUCT", config1);
					HashTbl1.put("ROLE_NAME", sRoleName);
					HashTbl1.put("FILE_NAME", DbUtils.FileNameFilter(sRoleName + "_" + sPackage + "_cq" + ".html"));
					HashTbl0.put("PT_ERROR", Error);
					HashTbl0.put("GENTEXT_DATA", HashTbl1);
					HashTbl0.put("role", role);
					HashTbl0.put("token", token);
					HashTbl0.put("timestamp", timestamp);
					HashTbl0.put("user", sUser);
					HashTbl0.put("database", database);
					String sRoleQueryStr = parser.evaluate(HashTbl0, new File(sTemplateForm));
					
					if (Error.isFatalError()) {
						Error
								.appendMessage("Failed to Parse the Query Template");
						return;
					}
					HashTbl0.clear();
					HashTbl1.clear();
					String sRoleFileName = DbUtils.FileNameFilter(sRoleName + "_" + sPackage + "_cq" + ".html");
					HashTbl2.put(sRoleFileName, sRoleQueryStr);
					TemplateFiles.put("[" + sRoleName + "]", sProcessName + "/" + sRoleFileName);
				}
				String sLabel2 = PTUtility.getSystemData().getResourceString("simpleQuery", sPackage);
				// The template and query are registered under the resource label simpleQuery built
				// for the package name. NewQuery also adds that label to the list of queries.
				config1.NewTemplate(sLabel2, TemplateFiles, sQueryForm, sQueryAttrs);
				// add display to default.cfg file
				config1.NewQuery(sLabel2, "", sLabel2, sLabel2);
			}
			
			String sReportTmp = crpmgr.getCRProcessAttribute(xmlDoc, "COMPLETE_REPORT");
			
			// A complete report is built only when COMPLETE_REPORT and its column list are both
			// non-empty. reporttable is filled nowhere else, so the index passed here is always 0
			// and the file name ends in 0.auto_xml.
			if(sReportTmp.length() > 0)
			{
				String sReportName = crpmgr.getCRProcessAttribute(xmlDoc, "COMPLETE_REPORT_NAME");
				String sReportDesc = crpmgr.getCRProcessAttribute(xmlDoc, "COMPLETE_REPORT_DESC");
				String sColumnList = crpmgr.getCRProcessAttribute(xmlDoc, "COMPLETE_REPORT_ATTRS");
				String sSortOrder = crpmgr.getCRProcessAttribute(xmlDoc, "COMPLETE_REPORT_SORT_ORDER");
				if(sColumnList.length() > 0)
				{
					sColumnList = this.sortAndVerify(sColumnList);
					Hashtable hNewReport = CreateReport(sReportTmp, sReportName, sReportDesc,
									sColumnList, sSortOrder, reporttable.size(), null);
					if(hNewReport!=null)
					{
						Enumeration ReportKeys = hNewReport.keys();
						while(ReportKeys.hasMoreElements())
						{
							String sTmpKey = (String)ReportKeys.nextElement();
							reporttable.put(sTmpKey, (StringBuilder)hNewReport.get(sTmpKey));
						}
					}
				}
			}
			
			String sReadme = "Process Package Name: " + sProcessName
					+ PTUtility.Line_Separator + "Description:"
					+ PTUtility.Line_Separator + sProcessDesc;
			String sVersion = "5.1" + PTUtility.Line_Separator
					+ "Torlavex Change" + PTUtility.Line_Separator
					+ "CRPROCESS";
			
			// sSH and sCopy, with their label strings, each start with a NO_ACTION entry and its
			// resource label. Submit transition names and labels are appended in step, so value i
			// lines up with label i in the START_HERE and COPY value list boxes.
			String sSH = "NO_ACTION";
			String sSHL = PTUtility.getSystemData().getResourceString(
					"java0113");
			String sCopy = "NO_ACTION";
			String sCopyL = PTUtility.getSystemData().getResourceString(
					"java0113");
			
			// The generic show form needs at least one process-level attribute across all roles.
			// Without one, the build stops before any show form is rendered.
			String sTempAttrs1 = getAttrs(crpmgr, xmlDoc, "_$___CONSIDER_ALL_ROLES___$_");
			
			if ((sTempAttrs1 == null) || (sTempAttrs1.length() == 0)) {
				log.info("A default CRProcess show dialog must be defined");
				Error.setGeneralError("A default CRProcess show dialog must be defined");
				return;
			}

			try {
										
				// Default show form: it is rendered once from the process-level show template,
				// then once for each role whose own attribute list is non-empty, and registered as
				// DefaultCRShow with the all-roles attribute list. The zero-valued CCM_* and
				// ORDER_BY entries are put in again before every evaluation because HashTbl1 is
				// cleared after each one.
				HashTbl1.put("CRP_XML", crpmgr);
				if (sTemplateName != null) 
				{
					HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
				}
				HashTbl1.put("DOCUMENT", xmlDoc);
				HashTbl1.put("LIFECYCLE", nLifeCycles[0]);
				HashTbl1.put("PACKAGE_NAME", sProcessName);
				HashTbl1.put("PACKAGE_DESC", sProcessDesc);
				HashTbl1.put("PROCESS_IMAGE", sImageForm);
				HashTbl1.put("PT_DATASTRUCT", config1);
				HashTbl1.put("CCM_LISTBOX", 0);
				HashTbl1.put("CCM_VALUELISTBOX", 0);
				HashTbl1.put("CCM_TEXT", 0);
				HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
				HashTbl1.put("CCM_STRING", 0);
				HashTbl1.put("CCM_DATE", 0);
				HashTbl1.put("CCM_READONLY", 0);
				HashTbl1.put("CCM_HIDDEN", 0);
				HashTbl1.put("CCM_TOGGLE", 0);
				HashTbl1.put("CCM_E_SIGNATURE", 0);
				HashTbl1.put("CCM_RELATION", 0);
				HashTbl1.put("CCM_NUMBER", 0);
				HashTbl1.put("CCM_USER", 0);
				HashTbl1.put("ORDER_BY", 0);
				HashTbl1.put("CCM_SUBSCRIPTION", 0);
				HashTbl1.put("CCM_LOG", 0);
				HashTbl0.put("PT_ERROR", Error);
				HashTbl0.put("GENTEXT_DATA", HashTbl1);
				HashTbl0.put("role", role);
				HashTbl0.put("database", database);
				HashTbl0.put("token", token);
				HashTbl0.put("timestamp", timestamp);
				HashTbl0.put("user", sUser);

				String sTempForm = "problem_show_form";
				String sTemplateForm = GetModifyFormTemplate(crpmgr, xmlDoc);

				String sTemplate = parser.evaluate(HashTbl0, new File(sTemplateForm));

				if (Error.isFatalError()) {
					Error
							.appendMessage("Failed to Parse the Template");
					return;
				}
				HashTbl0.clear();
				HashTbl1.clear();

				String sShowFileName = "DefaultCRShow.html";
				HashTbl2.put(sShowFileName, sTemplate);
				Hashtable TemplateFiles = new Hashtable();
				TemplateFiles.put("[FILE]", sProcessName + "/"
						+ sShowFileName);
				for (int i = 0; i < nRoles.length; i++) {
					String sRole = crpmgr.getNodeAttribute(nRoles[i], "NAME", "ROLE");
					
					String sTempAttrs = getAttrs(crpmgr, xmlDoc, sRole);
					if (sTempAttrs != null) {
						if (sTempAttrs.length() > 0) { 
							HashTbl1.put("CRP_XML", crpmgr);
							if (sTemplateName != null) 
							{
								HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
							}
							HashTbl1.put("DOCUMENT", xmlDoc);
							HashTbl1.put("LIFECYCLE", nLifeCycles[0]);
							HashTbl1.put("PACKAGE_NAME", sProcessName);
							HashTbl1.put("PACKAGE_DESC", sProcessDesc);
							HashTbl1.put("PROCESS_IMAGE", sImageForm);
							HashTbl1.put("ROLE_NAME", sRole);
							HashTbl1.put("PT_DATASTRUCT", config1);
							HashTbl1.put("CCM_LISTBOX", 0);
							HashTbl1.put("CCM_VALUELISTBOX", 0);
							HashTbl1.put("CCM_TEXT", 0);
							HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
							HashTbl1.put("CCM_STRING", 0);
							HashTbl1.put("CCM_DATE", 0);
							HashTbl1.put("CCM_READONLY", 0);
							HashTbl1.put("CCM_HIDDEN", 0);
							HashTbl1.put("CCM_TOGGLE", 0);
							HashTbl1.put("CCM_E_SIGNATURE", 0);
							HashTbl1.put("CCM_RELATION", 0);
							HashTbl1.put("CCM_NUMBER", 0);
							HashTbl1.put("CCM_USER", 0);
							HashTbl1.put("ORDER_BY", 0);
							HashTbl1.put("CCM_SUBSCRIPTION", 0);
							HashTbl1.put("CCM_LOG", 0);
							HashTbl0.put("PT_ERROR", Error);
							HashTbl0.put("GENTEXT_DATA", HashTbl1);
							HashTbl0.put("role", role);
							HashTbl0.put("database", database);
							HashTbl0.put("token", token);
							HashTbl0.put("timestamp", timestamp);
							HashTbl0.put("user", sUser);
							sTemplate = parser.evaluate(HashTbl0, new File(sTemplateForm));
				
							if (Error.isFatalError()) {
								Error
										.appendMessage("Failed to Parse the Template");
								return;
							}
							HashTbl0.clear();
							HashTbl1.clear();
							// Role variants are stored as Role_DefaultCRShow.html and registered
							// under the [Role] key, alongside the generic DefaultCRShow.html.
							String sRoleedTemplateName = DbUtils.FileNameFilter(sRole
																+ "_"
																+ "DefaultCRShow"
																+ ".html");
							HashTbl2.put(sRoleedTemplateName, sTemplate);
							TemplateFiles.put("[" + sRole + "]", sProcessName
									+ "/" + sRoleedTemplateName);
						}
					}
				}
				config1.NewTemplate("DefaultCRShow", TemplateFiles, sTempForm,
						sTempAttrs1);
			} catch (WsletException w) {
				log.info("LoadTemplate WsletException: "
						+ w.getMessage());
				Error.setGeneralError("Failed to Load the Template");
				return;
			} catch (Exception se) {
				log.info("LoadTemplate Exception: "
						+ se.getMessage());
				Error.setGeneralError("Failed to Load the Template");
				return;
			}

			// For each lifecycle, in order: the help menu skeleton, the custom query and report
			// lists, an optional lifecycle query form, then the transition forms, then the state
			// forms.
			int nNumLifecycles = nLifeCycles.length;
			for (int x = 0; x < nNumLifecycles; x++) {
				String sBaseQueryTmp = crpmgr.getNodeAttribute(nLifeCycles[x], "BASE_QUERY", "LIFE_CYCLE");
				String sLifecycleName = crpmgr.getNodeAttribute(nLifeCycles[x], "NAME", "LIFE_CYCLE");
				String sLifecycleDesc = crpmgr.getNodeAttribute(nLifeCycles[x], "DESCRIPTION", "LIFE_CYCLE");
				// Help menu ids use the lifecycle index rather than its name, for example
				// lifecycle_0_transitions. Role ids use the role index, for example
				// role_1_lifecycle_0_trans. The per-role menu items added further down use the
				// same patterns, so these must stay in step.
				String sHLifecycleName = "lifecycle_" + x;
				String sFileName = DbUtils.FileNameFilter(sLifecycleName + ".html");
				HashTbl5.put(sFileName, HelpFiles.createDescriptionPage(sLifecycleDesc));
				HelpFiles.addSubMenu(sLifecycleName, sHLifecycleName, "crprocess", sFileName);
				String sTransbLabel = sHLifecycleName + "_" + "transitions";
				HelpFiles.addSubMenu(PTUtility.getSystemData().getResourceString("help0007"), sTransbLabel, sHLifecycleName);
				String sStatebLabel = sHLifecycleName + "_" + "states"; 
				HelpFiles.addSubMenu(PTUtility.getSystemData().getResourceString("help0008"), sStatebLabel, sHLifecycleName);
				
				for(int l=0,nRoleCount=nRoles.length;l<nRoleCount;l++)
				{
					String sRole = crpmgr.getNodeAttribute(nRoles[l], "NAME", "ROLE");
					HelpFiles.addSubMenu(sRole + " " + PTUtility.getSystemData().getResourceString("help0031"), "role_" + l + "_" + sHLifecycleName + "_trans", sTransbLabel);
					HelpFiles.addSubMenu(sRole + " " + PTUtility.getSystemData().getResourceString("help0031"), "role_" + l + "_" + sHLifecycleName + "_states", sStatebLabel);
				}
				
				addLFCCustomQueries(config1, "All CRs", sLifecycleName, "CRQUERYPREDEFINED", "CRQueryPreDefined");
				addLFCCustomQueries(config1, "By CR ID", sLifecycleName, "CRQUERYCUSTOM", "CRQueryCustom");
				addLFCCustomReportFormats(config1, "Column", sLifecycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
				addLFCCustomReportFormats(config1, "Block", sLifecycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
				addLFCCustomReportFormats(config1, "Trend Analysis", sLifecycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
				addLFCCustomReportFormats(config1, "Trend Analysis with Value Breakdown", sLifecycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
				addLFCCustomReportFormats(config1, "Open vs Closed Trend Analysis", sLifecycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
				// The two task report formats are added only when the system data reports task
				// support.
				if (PTUtility.getSystemData().SupportTasks()) {
					addLFCCustomReportFormats(config1, "Block with Associated Tasks", sLifecycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
					addLFCCustomReportFormats(config1, "Block with Associated Tasks and Objects", sLifecycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
				}
				
				// A lifecycle's BASE_QUERY overrides the process one. With neither set, no
				// lifecycle query form is made.
				if(sBaseQueryTmp.length() == 0)
				{
					sBaseQueryTmp = crpmgr.getCRProcessAttribute(xmlDoc, "BASE_QUERY");
				}
				if(sBaseQueryTmp.length() > 0)
				{
					HashTbl1.put("CRP_XML", crpmgr);
					if (sTemplateName != null) {
						HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
					}
					HashTbl1.put("DOCUMENT", xmlDoc);
					HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
					HashTbl1.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", sLifecycleName));
					HashTbl1.put("PACKAGE_DESC", sProcessDesc);
					HashTbl1.put("PROCESS_IMAGE", sImageForm);
					HashTbl1.put("PT_DATASTRUCT", config1);
					HashTbl1.put("LIFECYCLE_NAME", sLifecycleName);
					HashTbl0.put("PT_ERROR", Error);
					HashTbl0.put("GENTEXT_DATA", HashTbl1);
					HashTbl0.put("role", role);
					HashTbl0.put("database", database);
					HashTbl0.put("token", token);
					HashTbl0.put("timestamp", timestamp);
					HashTbl0.put("user", sUser);
					String sQueryForm = "query_form";
					String sTemplateForm = getBaseTemplatePath(sBaseQueryTmp);
					
					String sQueryFile = parser.evaluate(HashTbl0, new File(sTemplateForm));
	
					if (Error.isFatalError()) {
						Error
								.appendMessage("Failed to Parse the Query Template");
						return;
					}
					HashTbl0.clear();
					HashTbl1.clear();
					String sFileName1 = DbUtils.FileNameFilter(sLifecycleName + "_cq" + ".html");
					HashTbl2.put(sFileName1, sQueryFile);
					Hashtable TemplateFiles = new Hashtable();
					TemplateFiles.put("[FILE]", sProcessName + "/" + sFileName1);
					// CYCLE THRU ROLES TO CREATE QUERYFORMS
					for(int l=0,nRLen=nRoles.length;l<nRLen;l++)
					{
						String sRoleName = crpmgr.getNodeAttribute(nRoles[l], "NAME", "ROLE");
						
						HashTbl1.put("CRP_XML", crpmgr);
						if (sTemplateName != null) {
							HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
						}
						HashTbl1.put("DOCUMENT", xmlDoc);
						HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
						HashTbl1.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", sLifecycleName));
						HashTbl1.put("PACKAGE_DESC", sProcessDesc);
						HashTbl1.put("PROCESS_IMAGE", sImageForm);
						HashTbl1.put("PT_DATASTRUCT", config1);
						HashTbl1.put("ROLE_NAME", sRoleName);
						HashTbl1.put("LIFECYCLE_NAME", sLifecycleName);
						HashTbl0.put("PT_ERROR", Error);
						HashTbl0.put("GENTEXT_DATA", HashTbl1);
						HashTbl0.put("role", role);
						HashTbl0.put("database", database);
						HashTbl0.put("token", token);
						HashTbl0.put("timestamp", timestamp);
						HashTbl0.put("user", sUser);
						String sRoleQueryStr = parser.evaluate(HashTbl0, new File(sTemplateForm));
						
						if (Error.isFatalError()) {
							Error
									.appendMessage("Failed to Parse the Query Template");
							return;
						}
						HashTbl0.clear();
						HashTbl1.clear();
						String sRoleFileName = DbUtils.FileNameFilter(sRoleName + "_" + sLifecycleName + "_cq" + ".html");
						HashTbl2.put(sRoleFileName, sRoleQueryStr);
						TemplateFiles.put("[" + sRoleName + "]", sProcessName + "/" + sRoleFileName);
					}
					String sLabel2 = PTUtility.getSystemData().getResourceString("simpleQuery", sLifecycleName);
					config1.NewTemplate(sLabel2, TemplateFiles, sQueryForm, sQueryAttrs);
					config1.NewQuery(sLabel2, "", sLabel2, sLabel2);
				}
				Node[] nTrans = crpmgr.getTransitions(nLifeCycles[x]);
				for (int y = 0; y < nTrans.length; y++) {
					try {
						String sName = crpmgr.getNodeAttribute(nTrans[y], "NAME", "TRANSITION");
						String sFromState = crpmgr.getNodeAttribute(nTrans[y], "FROM_STATE", "TRANSITION");
						String sTransLabel = crpmgr.getNodeAttribute(nTrans[y], "LABEL", "TRANSITION");
						String sValidSubmit = crpmgr.getNodeAttribute(nTrans[y], "VALID_SUBMIT", "TRANSITION");
						// VALID_SUBMIT counts as set only when it is exactly 'true'; any other
						// text, including 'TRUE', is false.
						boolean bValidSubmit = sValidSubmit.equals("true");
						String sMenuName = HelpFiles.getTransitionHelpLabel(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y]);
						String sTransFileName = DbUtils.FileNameFilter(sName + ".html");
						// The generic help page and its frameset are made for every transition,
						// before and regardless of any role variants.
						HashTbl5.put(sTransFileName, HelpFiles.createTransitionFile(crpmgr, xmlDoc, nTrans[y], nLifeCycles[x], null, true));
						HashTbl5.put("help_" + sTransFileName, HelpFiles.createFramesetFile(sTransFileName));
						HelpFiles.addMenuItem(sMenuName, sTransFileName, sTransbLabel, sTransLabel);
						
						HashTbl1.put("CRP_XML", crpmgr);
						if (sTemplateName != null) 
						{
							HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
						}
						HashTbl1.put("NODE", nTrans[y]);
						HashTbl1.put("DOCUMENT", xmlDoc);
						HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
						HashTbl1.put("PACKAGE_NAME", sProcessName);
						HashTbl1.put("PACKAGE_DESC", sProcessDesc);
						HashTbl1.put("PROCESS_IMAGE", sImageForm);
						HashTbl1.put("PT_DATASTRUCT", config1);
						HashTbl1.put("CCM_LISTBOX", 0);
						HashTbl1.put("CCM_VALUELISTBOX", 0);
						HashTbl1.put("CCM_TEXT", 0);
						HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
						HashTbl1.put("CCM_STRING", 0);
						HashTbl1.put("CCM_DATE", 0);
						HashTbl1.put("CCM_READONLY", 0);
						HashTbl1.put("CCM_HIDDEN", 0);
						HashTbl1.put("CCM_TOGGLE", 0);
						HashTbl1.put("CCM_E_SIGNATURE", 0);
						HashTbl1.put("CCM_RELATION", 0);
						HashTbl1.put("CCM_NUMBER", 0);
						HashTbl1.put("CCM_USER", 0);
						HashTbl1.put("ORDER_BY", 0);
						HashTbl1.put("CCM_SUBSCRIPTION", 0);
						HashTbl1.put("CCM_LOG", 0);
						HashTbl0.put("PT_ERROR", Error);
						HashTbl0.put("GENTEXT_DATA", HashTbl1);
						HashTbl0.put("role", role);
						HashTbl0.put("database", database);
						HashTbl0.put("token", token);
						HashTbl0.put("timestamp", timestamp);
						HashTbl0.put("user", sUser);

						// sTemplateForm is the form type recorded in the configuration, and
						// sTemplateForm1 is the template file rendered. That file path is reused
						// for every role variant of this transition.
						String sTemplateForm = GetTransitionFormType(crpmgr, nTrans[y]);
						String sTemplateForm1 = GetTransitionFormTemplate(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y]);
						String sTemplateForm0 = parser.evaluate(HashTbl0, new File(sTemplateForm1));
			

						if (Error.isFatalError()) {
							Error
									.appendMessage("Failed to Parse the Template");
							return;
						}
						// Submit transitions from START_HERE join the START_HERE value list only
						// when VALID_SUBMIT is true, while those from COPY always join the COPY
						// list. Example: transitions submit1 (valid) and copy1 give START_HERE
						// values NO_ACTION, delimiter, submit1, and COPY values NO_ACTION,
						// delimiter, copy1.
						boolean nIsSubmit = (sTemplateForm.compareTo("problem_submit_form") == 0);
						if (nIsSubmit) {
							if (sFromState
									.compareTo("START_HERE") == 0) { // Initial submit screen
								if (bValidSubmit) {
									if (sSH.length() > 0)
										sSH += PTUtility.getSystemData().GetDelimiter();
									sSH += sName;
									if (sSHL.length() > 0)
										sSHL += PTUtility.getSystemData().GetDelimiter();
									sSHL += crpmgr.getNodeAttribute(nTrans[y], "LABEL", "TRANSITION");
								}
							} else {
								if (sCopy.length() > 0)
									sCopy += PTUtility.getSystemData().GetDelimiter();
								sCopy += sName;
								if (sCopyL.length() > 0)
									sCopyL += PTUtility.getSystemData().GetDelimiter();
								sCopyL += crpmgr.getNodeAttribute(nTrans[y], "LABEL", "TRANSITION");
							}
						} // if
						HashTbl0.clear();
						HashTbl1.clear();
						String sTemplateName1 = DbUtils.FileNameFilter(sName + ".html");
						HashTbl2.put(sTemplateName1, sTemplateForm0);
						Hashtable TemplateFiles = new Hashtable();
						TemplateFiles.put("[FILE]", sProcessName + "/" + sTemplateName1);
						

						// Role variants are made only for roles that have transition attributes,
						// with no fallback. Each variant also gets its own help page and frameset
						// under that role's transition menu.
						for (int i = 0, nRoleCount = nRoles.length; i < nRoleCount; i++) {
							String sRole = crpmgr.getNodeAttribute(nRoles[i], "NAME", "ROLE");
							String sTempAttrs = getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y], false,
									false, sRole);
							if (sTempAttrs != null) {
								if (sTempAttrs.length() > 0) { // Build up Transition Attributes per role
									HashTbl1.put("CRP_XML", crpmgr);
									if (sTemplateName != null) 
									{
										HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
									}
									HashTbl1.put("NODE", nTrans[y]);
									HashTbl1.put("DOCUMENT", xmlDoc);
									HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
									HashTbl1.put("PACKAGE_NAME", sProcessName);
									HashTbl1.put("PACKAGE_DESC", sProcessDesc);
									HashTbl1.put("PROCESS_IMAGE", sImageForm);
									HashTbl1.put("ROLE_NAME", sRole);
									HashTbl1.put("PT_DATASTRUCT", config1);
									HashTbl1.put("CCM_LISTBOX", 0);
									HashTbl1.put("CCM_VALUELISTBOX", 0);
									HashTbl1.put("CCM_TEXT", 0);
									HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
									HashTbl1.put("CCM_STRING", 0);
									HashTbl1.put("CCM_DATE", 0);
									HashTbl1.put("CCM_READONLY", 0);
									HashTbl1.put("CCM_HIDDEN", 0);
									HashTbl1.put("CCM_TOGGLE", 0);
									HashTbl1.put("CCM_E_SIGNATURE", 0);
									HashTbl1.put("CCM_RELATION", 0);
									HashTbl1.put("CCM_NUMBER", 0);
									HashTbl1.put("CCM_USER", 0);
									HashTbl1.put("ORDER_BY", 0);
									HashTbl1.put("CCM_SUBSCRIPTION", 0);
									HashTbl1.put("CCM_LOG", 0);
									HashTbl0.put("PT_ERROR", Error);
									HashTbl0.put("GENTEXT_DATA", HashTbl1);
									HashTbl0.put("role", role);
									HashTbl0.put("database", database);
									HashTbl0.put("token", token);
									HashTbl0.put("timestamp", timestamp);
									HashTbl0.put("user", sUser);
									String sTemplateForm2 = parser.evaluate(HashTbl0, new File(sTemplateForm1));
					
									if (Error.isFatalError()) {
										Error
												.appendMessage("Failed to Parse the Template");
										return;
									}
									HashTbl0.clear();
									HashTbl1.clear();
									String sTemplateName2 = DbUtils.FileNameFilter(sRole
																		+ "_"
																		+ sName
																		+ ".html");
									HashTbl2.put(sTemplateName2, sTemplateForm2);
									TemplateFiles.put("[" + sRole + "]", sProcessName
											+ "/" + sTemplateName2);
									HashTbl5.put(sTemplateName2, HelpFiles.createTransitionFile(crpmgr, xmlDoc, nTrans[y], nLifeCycles[x], sRole, true));
									HashTbl5.put("help_" + sTemplateName2, HelpFiles.createFramesetFile(sTemplateName2));
									HelpFiles.addMenuItem(sMenuName, sTemplateName2, "role_" + i + "_" + sHLifecycleName + "_trans", sTransLabel);
								}
							}
						}
						// Submit forms are registered under their own name, with crstatus added to
						// the attribute list. Other transitions flagged VALID_SUBMIT are
						// registered as HIDDEN_<name>, and the rest under their own name. Example:
						// a transition assign from state open with VALID_SUBMIT true becomes
						// HIDDEN_assign.
						if (nIsSubmit) {
							config1.NewTemplate(sName, TemplateFiles, sTemplateForm, getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y], false, nIsSubmit, "_$___CONSIDER_ALL_ROLES___$_"));
						} else {
							if (bValidSubmit) {
								String sNewName = "HIDDEN_" + sName;
								config1.NewTemplate(sNewName, TemplateFiles, sTemplateForm, getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y], false, nIsSubmit, "_$___CONSIDER_ALL_ROLES___$_"));
							} else
								config1.NewTemplate(sName, TemplateFiles, sTemplateForm, getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nTrans[y], false, nIsSubmit, "_$___CONSIDER_ALL_ROLES___$_"));
						}
					} catch (WsletException w) {
						log.info("LoadTemplate WsletException: "
								+ w.getMessage());
						Error.setGeneralError("Failed to Load the Template");
						return;
					} catch (Exception se) {
						log.info("LoadTemplate Exception: "
								+ se.getMessage());
						Error.setGeneralError("Failed to Load the Template");
						
						return;
					}
				}
				Node[] nStates = crpmgr.getStates(nLifeCycles[x]);
				// sort states by position, then restore the default comparison
				crpmgr.CompareType = 1;
				Arrays.sort(nStates, crpmgr);
				// Setting CompareType back to 0 restores crpmgr's comparison mode for anything
				// that later compares through the same object.
				crpmgr.CompareType = 0;
				for (int y = 0, nStateLen=nStates.length;y<nStateLen;y++) {
					try {
						String sStateName = crpmgr.getNodeAttribute(nStates[y], "NAME", "STATE");
						String sStateLabel = crpmgr.getNodeAttribute(nStates[y], "LABEL", "STATE");
						String sStateFileName = DbUtils.FileNameFilter(sStateName + ".html");
						HashTbl5.put(sStateFileName, HelpFiles.createStateFile(crpmgr, xmlDoc, nStates[y], nLifeCycles[x], null));
						HashTbl5.put("help_" + sStateFileName, HelpFiles.createFramesetFile(sStateFileName));
						HelpFiles.addMenuItem(sStateLabel, sStateFileName, sStatebLabel, sStateLabel);
						// START_HERE and COPY are treated as pseudo-states: they still get help
						// pages, made above, but no show form or template entry.
						if ((!sStateName.equals("START_HERE"))
								&& (!sStateName.equals("COPY"))) {
							HashTbl1.put("CRP_XML", crpmgr);
							if (sTemplateName != null) {
								HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
							}
							HashTbl1.put("NODE", nStates[y]);
							HashTbl1.put("DOCUMENT", xmlDoc);
							HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
							HashTbl1.put("PACKAGE_NAME", sProcessName);
							HashTbl1.put("PACKAGE_DESC", sProcessDesc);
							HashTbl1.put("PROCESS_IMAGE", sImageForm);
							HashTbl1.put("PT_DATASTRUCT", config1);
							HashTbl1.put("CCM_LISTBOX", 0);
							HashTbl1.put("CCM_VALUELISTBOX", 0);
							HashTbl1.put("CCM_TEXT", 0);
							HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
							HashTbl1.put("CCM_STRING", 0);
							HashTbl1.put("CCM_DATE", 0);
							HashTbl1.put("CCM_READONLY", 0);
							HashTbl1.put("CCM_HIDDEN", 0);
							HashTbl1.put("CCM_TOGGLE", 0);
							HashTbl1.put("CCM_E_SIGNATURE", 0);
							HashTbl1.put("CCM_RELATION", 0);
							HashTbl1.put("CCM_NUMBER", 0);
							HashTbl1.put("CCM_USER", 0);
							HashTbl1.put("ORDER_BY", 0);
							HashTbl1.put("CCM_SUBSCRIPTION", 0);
							HashTbl1.put("CCM_LOG", 0);
							HashTbl0.put("PT_ERROR", Error);
							HashTbl0.put("GENTEXT_DATA", HashTbl1);
							HashTbl0.put("role", role);
							HashTbl0.put("database", database);
							HashTbl0.put("token", token);
							HashTbl0.put("timestamp", timestamp);
							HashTbl0.put("user", sUser);
							String sTemplateForm = "problem_attr_show_form";

							// State forms use the lifecycle-aware show template, so a lifecycle
							// BASE_SHOW overrides the process default for that lifecycle's states.
							String sTemplateForm3 = GetModifyFormTemplate(crpmgr, xmlDoc, nLifeCycles[x]);
							String sTemplateForm4 = parser.evaluate(HashTbl0, new File(sTemplateForm3));

							if (Error.isFatalError()) {
								Error
										.appendMessage("Failed to Parse the Template");
								return;
							}
							HashTbl0.clear();
							HashTbl1.clear();
							String sTemplateName4 = DbUtils.FileNameFilter(sStateName
									+ ".html");
							HashTbl2.put(sTemplateName4, sTemplateForm4);
							Hashtable TemplateFiles = new Hashtable();
							TemplateFiles.put("[FILE]", sProcessName + "/"
									+ sTemplateName4);							

							// For states, getAttrs falls back to lifecycle and then process
							// attributes. A role can therefore get a state form even when the
							// state lists no attributes for it.
							for (int i = 0; i < nRoles.length; i++) {
								String sRole = crpmgr.getNodeAttribute(nRoles[i], "NAME", "ROLE");
								String sTempAttrs = getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nStates[y], true,
										false, sRole);
								if (sTempAttrs != null) {
									if (sTempAttrs.length() > 0) { // Build up State Attributes per role
										HashTbl1.put("CRP_XML", crpmgr);
										if (sTemplateName != null) 
										{
											HashTbl1.put("PACKAGE_TEMPLATE", sTemplateName);
										}
										HashTbl1.put("NODE", nStates[y]);
										HashTbl1.put("DOCUMENT", xmlDoc);
										HashTbl1.put("LIFECYCLE", nLifeCycles[x]);
										HashTbl1.put("PACKAGE_NAME", sProcessName);
										HashTbl1.put("PACKAGE_DESC", sProcessDesc);
										HashTbl1.put("PROCESS_IMAGE", sImageForm);
										HashTbl1.put("ROLE_NAME", sRole);
										HashTbl1.put("PT_DATASTRUCT", config1);
										HashTbl1.put("CCM_LISTBOX", 0);
										HashTbl1.put("CCM_VALUELISTBOX", 0);
										HashTbl1.put("CCM_TEXT", 0);
										HashTbl1.put("CCM_ANNOTATED_TEXT", 0);
										HashTbl1.put("CCM_STRING", 0);
										HashTbl1.put("CCM_DATE", 0);
										HashTbl1.put("CCM_READONLY", 0);
										HashTbl1.put("CCM_HIDDEN", 0);
										HashTbl1.put("CCM_TOGGLE", 0);
										HashTbl1.put("CCM_E_SIGNATURE", 0);
										HashTbl1.put("CCM_RELATION", 0);
										HashTbl1.put("CCM_NUMBER", 0);
										HashTbl1.put("CCM_USER", 0);
										HashTbl1.put("ORDER_BY", 0);
										HashTbl1.put("CCM_SUBSCRIPTION", 0);
										HashTbl1.put("CCM_LOG", 0);
										HashTbl0.put("PT_ERROR", Error);
										HashTbl0.put("GENTEXT_DATA", HashTbl1);
										HashTbl0.put("role", role);
										HashTbl0.put("database", database);
										HashTbl0.put("token", token);
										HashTbl0.put("timestamp", timestamp);
										HashTbl0.put("user", sUser);
										String sTemplateForm5 = parser.evaluate(HashTbl0, new File(sTemplateForm3));
						
										if (Error.isFatalError()) {
											Error
													.appendMessage("Failed to Parse the Template");
											return;
										}
										HashTbl0.clear();
										HashTbl1.clear();
										String sTemplateName5 = DbUtils.FileNameFilter(sRole
												+ "_" + sStateName + ".html");
										HashTbl2.put(sTemplateName5, sTemplateForm5);
										TemplateFiles.put("[" + sRole + "]", sProcessName
												+ "/" + sTemplateName5);
										HashTbl5.put(sTemplateName5, HelpFiles.createStateFile(crpmgr, xmlDoc, nStates[y], nLifeCycles[x], sRole));
										HashTbl5.put("help_" + sTemplateName5, HelpFiles.createFramesetFile(sTemplateName5));
										HelpFiles.addMenuItem(sStateLabel, sTemplateName5, "role_" + i + "_" + sHLifecycleName + "_states", sStateLabel);
									}
								}
							}
							// sTempAttrs1 is reused here. Its earlier value was needed only for
							// DefaultCRShow, which was registered before the lifecycle loop.
							sTempAttrs1 = getAttrs(crpmgr, xmlDoc, nLifeCycles[x], nStates[y], true, false, "_$___CONSIDER_ALL_ROLES___$_");
							config1.NewTemplate(sStateName, TemplateFiles,
											sTemplateForm, sTempAttrs1);
						}
					} catch (WsletException w) {
						log.info("LoadTemplate WsletException: "
								+ w.getMessage());
						Error.setGeneralError("Failed to Load the Template");
						return;
					} catch (Exception se) {
						log.info("LoadTemplate Exception: "
								+ se.getMessage());
						Error.setGeneralError("Failed to Load the Template");
						
						return;
					}
				}// for y
			}// for x 
			// These are filled only after all lifecycles, because submit and copy transitions from
			// every lifecycle contribute to them.
			config1.NewValueListBox("START_HERE", sSH, sSHL);
			config1.NewValueListBox("COPY", sCopy, sCopyL);
			HelpFiles.addMenuItem(PTUtility.getSystemData().getResourceString("help0027"), "glossary.html", "crprocess");
			HashTbl5.put("glossary.html", HelpFiles.createGlossaryPage());
			HashTbl5.put("code.json", HelpFiles.getJsonData());
			// Hands all collected tables and the configuration to CreatePackage. clearBaseWebType
			// runs after CreatePackage has copied the WebType base files listed in that table.
			CreatePackage(sXmlFileName, sProcessName, sTemplateName, sUser,
					HashTbl2, config1, sReadme, sVersion, sImageForm, reporttable, sRoles, Error,
					crpmgr.getBaseWebTypeTable(),HashTbl5);
			crpmgr.clearBaseWebType();

			// CreatePackage reports only through Error, so its result is checked here and a
			// closing message is appended.
			if (Error.isFatalError()) {
				Error
						.appendMessage("Failed to Create the Transition Package");
				return;
			}
			return;
		} catch (Exception E) {
			log.info("CrProcessTemplates: Failed in createLifeCycleHTML()");
			PTUtility.logError(E);
			Error.setGeneralError("Failed to Load ChangeRequest Process");
			return;
		}
	}
}
