/*
 * Builds the listbox output for one page request: doRun finds which recognised local parameter is
 * present and runs one branch, which emits HTML OPTION markup, JavaScript arrays and loader
 * functions for reload and dependent lists, a JSON array of valid values, an ancestors array, or a
 * "true"/"false" string. Listbox definitions come from the system configuration in ptDS, and one
 * branch may first consult a per-user configuration. pickDatabase chooses the database whose
 * per-database values and dependencies apply, using the user's token and global parameters. doRun
 * stores the context data, placeholder and prompting query definition in fields before it
 * dispatches, and the helpers read those fields, so they only give meaningful results inside a
 * doRun call. Failures are recorded on the shared PTError global, and a fatal error makes doRun
 * return null whatever result a branch built.
 */
package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
*  PTListbox Wslet Performs all Listbox Based Computations.
**/
public class PTListBox extends Wslet
{
	/**
	 * One logger is shared by every instance; it records invalid parameters and parse failures.
	 */
	static final Logger log = Logger.getLogger(PTListBox.class);
  //---------------------------------------------------------------- CONSTANTS
  public static final String APPEND_LISTBOX = "APPEND_LISTBOX";
  /**
   * Local parameter names; the presence of one of them selects a doRun branch, and its value is
   * the attribute or listbox name to work on.
   */
  public static final String OPT_RELOAD = "OPT_RELOAD";
  public static final String OPT_DEP_LISTS = "OPT_DEP_LISTS";
  public static final String OPT_DEP_FUNCTION = "OPT_DEP_FUNCTION";
  public static final String IS_EXTERNAL = "IS_EXTERNAL";
  public static final String GET_ANCESTORS_ARRAY = "GET_ANCESTORS_ARRAY";
  public static final String VALID_VALUES = "VALID_VALUES";

  /**
   * Branch ids that getControlType returns for the parameters above; they lie outside 3, 11, 32
   * and 33 so they cannot clash with the older numeric cases in the switch.
   */
  public static final int OPT_id_RELOAD		= 10003;
  public static final int OPT_id_DEP_LISTS	= 10032;
  public static final int OPT_id_DEP_FUNCTION = 10033;
  public static final int id_IS_EXTERNAL = 10034;
  public static final int id_GET_ANCESTORS_ARRAY = 10035;
  public static final int id_VALID_VALUES = 10036;

  //--------------------------------- Members
  private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

  /**
   * Form context for the current request; it is left null when absent or empty, and each read-only
   * helper has its own answer for the null case.
   */
  private ContextData contextData = null;
  /**
   * Prompting placeholder for the current request; when present and not attribute-based, most
   * generators emit only a stub, and when attribute-based its attribute replaces the requested
   * name for the config lookup.
   */
  private Placeholder placeholder = null;
  /**
   * Used, when a placeholder is attribute-based, to reject attributes that have duplicates and to
   * map attribute names to the placeholder pseudonyms used as form field names.
   */
  private PromptingQueryDef promptingQueryDef = null;


  //------------------------------------------------------------ CONSTRUCTORS
  public PTListBox() {}

  //-------------------------------------------------------------------------
  // Required Methods
  //-------------------------------------------------------------------------

  protected String doRun()
  {
    // Without a PT_ERROR object, or when it already holds a fatal error, nothing is computed and
    // null is returned.
    PTError e = (PTError) getGlobalParam("PT_ERROR");
    String retString = null;
    String attrName = null;
    ConfigFile config = null;
    String result = "";

    if (e == null || e.isFatalError()) { return null; }
    contextData = (ContextData)this.getGlobalParam("CONTEXT_DATA");
  		// An empty context is treated as no context, so the later branches take their no-context
  		// paths.
  		if (contextData != null && contextData.size() == 0) {
  			contextData = null;
  		}

    placeholder = (Placeholder)getGlobalParam("PLACEHOLDER");
    promptingQueryDef = (PromptingQueryDef) this.getGlobalParam("PROMPTING_QUERY_DEF");

    //get the listbox name
    switch(this.getControlType()) {
      // getControlType returns the id for the first recognised parameter it finds; each case then
      // reads that same parameter as the attribute name, and config stays null so the helpers use
      // ptDS.
      case OPT_id_DEP_FUNCTION:
        attrName = (String) getLocalParam(OPT_DEP_FUNCTION);
        if(attrName == null) {
        	log.info("PTListBox: " + OPT_DEP_FUNCTION + ": Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        } else {
          result = this.OPT_ParseDepFunction(attrName, e, config);
        }
        break;
      case OPT_id_DEP_LISTS:
        attrName = (String) getLocalParam(OPT_DEP_LISTS);
        if(attrName == null) {
        	log.info("PTListBox: " + OPT_DEP_LISTS + ": Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        } else {
          result = this.OPT_ParseDepList(attrName, e, config);
        }
        break;
      case OPT_id_RELOAD:
        attrName = (String) getLocalParam(OPT_RELOAD);
        if(attrName == null) {
        	log.info("PTListBox: " + OPT_RELOAD + ": Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        } else {
          result =  this.OPT_ParseListbox(attrName, e, config);
        }
        break;
      // Returns the listbox's values as JSON text; if the database cannot be chosen, null is
      // passed on as the database, and an unknown listbox gives an empty array "[]".
      case id_VALID_VALUES: {
        String token = (String)getGlobalParam("token");
        String database;
        try {
          database = pickDatabase(token);
        } catch (CcmApiException ignore) {
          database = null;
        }
        ConfigEntry entry = ptDS.GetListBoxEntry((String)getLocalParam(VALID_VALUES));
        JSONArray validValues = new JSONArray();
        if (entry != null) {
          int valCount = entry.SizeValues(database);
          // A listbox with a non-empty external setting takes its values from ListboxValues for
          // the current user; if the user information cannot be fetched, the array stays empty.
          // Otherwise the configured values for the chosen database are listed in index order.
          if (!"".equals(entry.getExternal())) {
            try {
              UserInfo userInfo = new CcmApi().GetUserInfo(token);
              for (NameValueBean bean : new ListboxValues().getListboxEntries(userInfo, entry.GetName())) {
                validValues.add(bean.getValue());
              }
            } catch (CcmApiException quelle_surprise) {
              // Just don't add the values then.
            }
          } else {
            for (int i = 0; i < valCount; ++i) {
              validValues.add(entry.GetValuebyIndex(database, i));
            }
          }
        }
        try {
          // The IOException from serialize is rethrown unchecked, so it is not reported through
          // PTError.
          result = validValues.serialize();
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
        break;
      }
      // Emits JavaScript that collects the current page values of every ancestor listbox of the
      // named attribute.
      case id_GET_ANCESTORS_ARRAY: {
        String ancestorsAttr = (String)getLocalParam(GET_ANCESTORS_ARRAY);
        if (ancestorsAttr == null) {
          log.info("PTListbox: " + GET_ANCESTORS_ARRAY + ": Missing attribute name.");
          e.setGeneralError(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
        } else {
          result = getAncestorsArray(ancestorsAttr);
        }
        break;
      }
      // Returns "true" or "false"; an unknown listbox also gives "false" but records an error,
      // which makes the final result null.
      case id_IS_EXTERNAL: {
        String externalAttr = (String)getLocalParam(IS_EXTERNAL);
        if (externalAttr == null) {
          log.info("PTListbox: " + IS_EXTERNAL + ": Missing attribute name.");
          e.setGeneralError(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
        } else {
          boolean isExternal = isExternalListbox(externalAttr, e, config);
          result = Boolean.toString(isExternal);
        }
        break;
      }

      // Older reload branch: emits a RELOAD_ array of [index, text] pairs rather than a loader
      // function.
      case 3:
    	 if((attrName = (String)getLocalParam("RELOAD")) == null) {
    	   log.info("PTListBox: RELOAD: Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        } else {
          result = this.ParseListbox(attrName, e, config);
        }
        break;
      // Main HTML branch: returns OPTION markup for a listbox, taking into account the form
      // context, the parent listbox value and an optional data-listbox override.
      case 11: {
        if ((attrName = (String)getLocalParam("CCM_LISTBOX")) == null) {
          e.setGeneralError("Cannot Identify the Chosen ListBox");
        } else {
          String token = (String)this.getGlobalParam("token");

          ConfigEntry datalist = null;
          String datalistName = (String)getLocalParam("CCM_DATALISTBOX");
          // A CCM_DATALISTBOX name allows a listbox chosen through a role-specific list to replace
          // the regular lookup, but only when user and token are both known.
          if (datalistName != null && datalistName.length() > 0) {
          	String user = (String)this.getGlobalParam("user");
            if (user != null && user.length() > 0 && token != null) {
			  ConfigFile userconfig = PTUtility.getSystemData().GetUserCfg(user, token, e, false);
			  // If loading the user configuration gave a fatal error, that error is cleared below
			  // and the regular lookup is used, so a user-config failure does not fail the
			  // request.
			  if (!e.isFatalError()) {
				ConfigEntry datalistBox = null;
				ConfigEntry list = null;
				String role = (String)this.getGlobalParam("role");
				if (userconfig != null) {
					datalistBox = userconfig.GetDataListBoxEntry(datalistName);
				}
				if (datalistBox != null) {
					list = userconfig.GetListEntry(datalistBox.GetLists(role));
				}
				// The system configuration is consulted when the user configuration has no data
				// listbox or no list for this role.
				if (list == null) {
					datalistBox = ptDS.GetDataListBoxEntry(datalistName);
					if (datalistBox != null) {
						list = ptDS.GetListEntry(datalistBox.GetLists(role));
					}
				}
				if (list != null) {
					// Only lists in section 11 are accepted; the first value of such a list names
					// the listbox, and it is used only if it has values for the chosen database.
					// Any other section sets an error.
					switch(list.GetSection()) {
						case 11:
							try {
								String chosenDb = null;
								if (list.SizeValues() > 0) {
									ConfigEntry listbox = null;
									if (userconfig != null) {
										listbox = userconfig.GetListBoxEntry((list.GetValuebyIndex(0)));
									}
									if (listbox == null) {
										listbox = ptDS.GetListBoxEntry((list.GetValuebyIndex(0)));
									}
									chosenDb = pickDatabase(token);
									if (listbox != null && listbox.SizeValues(chosenDb) > 0) {
										datalist = listbox;
									}
								}
							} catch (Exception ex) {
								// Ignore; the regular listbox lookup is used instead
							}
							break;
						default: {
							log.info("PTListBox: Invalid Section for 'CCM_DATALISTBOX' option");
							e.setGeneralError("Invalid Section for 'CCM_DATALISTBOX' option");
						}
					}
        			}
				} else {
					// Clearing the error keeps the user-config failure from turning the final
					// result into null.
					e.ClearError();
				}
            }
          }
          try
          {
            // CCM_USER only has to be present; its value is not read.
            boolean displayUserListBoxValues = (getLocalParam("CCM_USER") != null);
            String appendListbox = (String)this.getLocalParam(PTListBox.APPEND_LISTBOX);
            // Listbox choice order: the data-listbox override, then ALTERNATE_LISTBOX, then the
            // attribute name, which an attribute-based placeholder replaces.
            ConfigEntry listbox = datalist;
            if (listbox == null) {
              String alternateListbox = (String)this.getLocalParam("ALTERNATE_LISTBOX");
              if (alternateListbox != null && alternateListbox.length() > 0) {
                listbox = ptDS.GetListBoxEntry(alternateListbox);
              }
              else {
                if (placeholder != null) {
                  if (placeholder.isAttributeBased()) {
                    attrName = placeholder.getAttributeOrType();
                  } else if (placeholder.getAttributeOrType().equals("CCM_LISTBOX")) {
                    // A non-attribute placeholder of type CCM_LISTBOX renders its own value list;
                    // this break leaves the switch directly, skipping the context handling below.
                    result = toHtmlOptions(placeholder.getListboxValues());
                    break;
                  }
                }
                listbox = ptDS.GetListBoxEntry(attrName);
              }
            }
            // Failure to choose a database lands in the outer catch, which reports an unidentified
            // listbox.
            String chosenDb = pickDatabase(token);

            // With form context, the attribute's current value and its parent's value decide which
            // values are listed and which one is selected.
            if(contextData != null) {
              try {
                String value = "";
                FormAttribute fa = contextData.getContextDataAttribute(attrName);
                if (fa != null) {
                  value = fa.getValue();
                }

                // The attribute has no current value, so the parent's value decides what is
                // listed.
                if (StringUtils.valueIsEmty(value)) {
                  //Attribute context value is empty must check if the parent has a value to determine the listbox values.
                  ConfigEntry listboxParent = ptDS.GetListBoxParent(attrName);
                  if (listboxParent != null) {
                    FormAttribute parentFa = contextData.getContextDataAttribute(listboxParent.GetName());
                    // A parent whose value is empty is treated as if the parent were absent from
                    // the context.
                    if (parentFa != null && StringUtils.valueIsEmty(parentFa.getValue())) {
                      parentFa = null;
                    }

                    if (parentFa == null) { // no parent value is available
                    	// No parent value: the full list is shown when the prompting query has
                    	// other than exactly one placeholder for the parent (for example two) or
                    	// the attribute has duplicates; otherwise only the default entry is shown.
                    	if(promptingQueryDef != null && 
                    	   (promptingQueryDef.getPlaceholdersByAttribute(listboxParent.GetName()).size() != 1 || 
                    		promptingQueryDef.attributeHasDuplicates(attrName)))
                    	{
                    		result = listbox.GetValuesAsHTML(chosenDb, appendListbox, displayUserListBoxValues);
                    	}
                    	else
                    	{
                    		result = listbox.GetListboxDefaultAsHTML(appendListbox);
                    	}
                    }
                    else {
                      String parentValue = parentFa.getValue();

                      // An external listbox with a parent value also shows only the default entry.
                      if (StringUtils.valueIsEmty(parentValue) || listbox.getExternal().length() > 0) {
                        // parent has no value ,external
                        result = listbox.GetListboxDefaultAsHTML(appendListbox);
                      } else {
                        // parent has a value
                        int idx = listboxParent.GetValuebyString(chosenDb, parentValue);

                        // The parent value's position selects which dependent listbox applies; for
                        // example, a parent value at index 2 picks the name stored at dependency
                        // index 2 for the chosen database.
                        ConfigEntry listboxChild = ptDS.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(idx, chosenDb));
                        idx = listboxChild.GetValuebyString(value);

                        // An exactly empty value forces index -1, so the child list is rendered
                        // without a selected entry.
                        if (value.equals("")) {
                          idx = -1;
                        }

                        result = listboxChild.GetValuesAsHTML(idx, value, appendListbox, displayUserListBoxValues);
                      }
                    }
                  } else {
                    // no parent
                    result = listbox.GetValuesAsHTML(chosenDb, appendListbox, displayUserListBoxValues);
                  }
                } else { // has input value

                  // context parent
                  ConfigEntry listboxParent = ptDS.GetListBoxParent(attrName);

                  // The attribute has a value; it is shown selected, in the parent-selected child
                  // list when the parent has a value.
                  if (listboxParent != null) {
                    FormAttribute parentFa = contextData.getContextDataAttribute(listboxParent.GetName());
                    if (parentFa != null && StringUtils.valueIsEmty(parentFa.getValue())) {
                      parentFa = null;
                    }

                    // A parent with a non-empty value narrows the list to the matching child
                    // listbox.
                    if (parentFa != null) {
                      String parentValue = parentFa.getValue();
                      if (StringUtils.valueIsEmty(parentValue)) {
                        // parent has no value
                        result = listbox.GetValuesAsHTML(chosenDb, listbox.GetValuebyString(chosenDb, value), value, appendListbox, displayUserListBoxValues);
                      } else {
                        // parent has a value
                        int idx = listboxParent.GetValuebyString(chosenDb, parentValue);
                        ConfigEntry listboxChild = ptDS.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(idx, chosenDb));

                        // When no child listbox is configured for the parent's position, the
                        // listbox builds its external dependent values around the current value.
                        if( listboxChild == null )
                        {
                        	result = listbox.getExternalDependentValuesAsHtml(value, appendListbox, displayUserListBoxValues);
                        }
                        else
                        {
                        	// The current value's index in the child list marks which option is
                        	// selected.
                        	idx = listboxChild.GetValuebyString(value);

                        	result = listboxChild.GetValuesAsHTML(idx, value, appendListbox, displayUserListBoxValues);
                        }
                      }
                    } else {
                      // value & no parent
                      result = listbox.GetValuesAsHTML(chosenDb, listbox.GetValuebyString(chosenDb, value), value, appendListbox, displayUserListBoxValues);
                    }
                  } else {
                    // no parent, alone & value
                    result = listbox.GetValuesAsHTML(chosenDb, listbox.GetValuebyString(chosenDb, value), value, appendListbox, displayUserListBoxValues);
                  }

                }
              }catch (Exception exc) {
            	  // Any failure in the context handling is logged and falls back to the full list
            	  // for the chosen database.
            	  log.error(exc.getMessage(), exc);

            	  result = listbox.GetValuesAsHTML(chosenDb, appendListbox, displayUserListBoxValues);
              }
            }else {
              result = listbox.GetValuesAsHTML(chosenDb, appendListbox, displayUserListBoxValues);
            }
          }catch (Exception exc) {
			  // Any other failure, such as an unknown listbox name (null entry) or a database that
			  // cannot be chosen, is reported as an unidentified listbox, and the result is null.
			  log.info("PTListBox: Invalid Listbox Name: " + attrName);
            e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListbox"));
            result = null;
          }
        }
        break;
      }
      // Older dependent-lists branch: emits a DEP_LISTS_ object holding one value array per
      // dependency index.
      case 32:
        if( (attrName = (String)this.getLocalParam("DEP_LISTS")) == null )
        {
        	log.info("PTListBox: DEP_LISTS: Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        }
        else{
          result = this.ParseDepList(attrName, e, config);
        }
        break;
      // Older dependency-function branch; it also needs DEP_FORM, because the generated script
      // addresses fields as window.document.<form>.<field>.
      case 33:
        if( (attrName = (String)this.getLocalParam("DEP_FUNCTION")) == null )
        {
        	log.info("PTListBox: DEP_FUNCTION: Invalid Attribute Name");
          e.setGeneralError("Cannot Identify the Chosen Attribute");
        }
        else
        {
          String dep_form = (String)this.getLocalParam("DEP_FORM");
          if(dep_form == null)
          {
        	log.info("PTListBox: DEP_FORM: Invalid Form Name");
            e.setGeneralError("Cannot Identify the Form");
          }
          else
          {
            result = this.ParseDepFunction(attrName, dep_form, e, config);
          }
        }
        break;
      // Reached when getControlType returns -1 because no recognised parameter is present.
      default:
        log.info("PTListBox: Invalid Type");
        e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListbox"));
        break;
    }
    // Any fatal error, including one set by a branch above, overrides the branch result with null
    // and a generic failure message.
    if (e.isFatalError()) {
      log.info("PTListBox: Invalid Listbox Return Value: \""+result+"\"");
      log.info("PTListBox: Invalid Listbox: " + attrName);
      e.setGeneralError("PTListBox Wslet Failure");
      retString = null;
    }
    else {
      retString = result;
    }

    return retString;
  }

  /**
   * The user information is fetched first even when a global parameter decides the answer, so a
   * CcmApiException is thrown whenever the token cannot be resolved. On a central server the order
   * is from_db_path, then the central CR database when FROM_CENTRAL is present, then the user's
   * context database; elsewhere the "database" global wins over the user's own database.
   */
  private String pickDatabase(String token) throws CcmApiException
  {
    UserInfo userInfo = new CcmApi().GetUserInfo(token);
    if (ServiceLocator.getServerTypeService().isCentralServer()) {
      String fromDb = (String)getGlobalParam("from_db_path");
      if (fromDb != null) {
        return fromDb;
      } else if (getLocalParam("FROM_CENTRAL") != null) {
        return PTUtility.getSystemData().getCentralCrDatabase();
      }
      return userInfo.getContextDatabase();
    } else {
      String selectedDb = (String)getGlobalParam("database");
      return (selectedDb == null) ? userInfo.getDatabase() : selectedDb;
    }
  }

  /**
   * Checks parameters in a fixed order and the first match wins; for example, a request carrying
   * both CCM_LISTBOX and RELOAD is handled as 11. Returns -1 when none is present.
   */
  private int getControlType()
  {
  if((String)getLocalParam("CCM_LISTBOX") != null) {
      return 11;
	} else if((String)getLocalParam("RELOAD") != null) {
      return 3;
	} else if( (String)getLocalParam("DEP_LISTS") != null) {
      return 32;
	} else if((String)getLocalParam("DEP_FUNCTION") != null) {
      return 33;
	} else if((String)getLocalParam(OPT_RELOAD) != null) {
      return OPT_id_RELOAD;
	} else if((String)getLocalParam(OPT_DEP_LISTS) != null) {
      return OPT_id_DEP_LISTS;
	} else if((String)getLocalParam(OPT_DEP_FUNCTION) != null) {
      return OPT_id_DEP_FUNCTION;
	} else if((String)getLocalParam(IS_EXTERNAL) != null) {
      return id_IS_EXTERNAL;
	} else if((String)getLocalParam(GET_ANCESTORS_ARRAY) != null) {
      return id_GET_ANCESTORS_ARRAY;
    } else if((String)getLocalParam(VALID_VALUES) != null) {
      return id_VALID_VALUES;
	} else {
      return (-1);
	}
  }

  /**
   * True only when context data exists and contains the attribute; the dependency generators use
   * it to skip dependents that are not on the form.
   */
  private boolean hasDepAttr( String attrName )
  {
    if( contextData != null && contextData.getContextDataAttribute(attrName) != null ) {
      return true;
	} else {
      return false;
	}
  }
  /**
   * Returns true, meaning there is no editable child to reload, when context is missing, the
   * attribute is not on the form, it has no listbox entry or it has no dependent attributes. It
   * returns false as soon as one dependent present on the form is editable; dependents absent from
   * the form are ignored.
   */
  private boolean AllMyChildrenAreReadOnly( String attrName )
  {
    if( contextData == null ) { return true; }
    ConfigEntry entry;
    FormData fd = contextData.getContextData();
    FormAttribute parentAttr = fd.getAttribute( attrName );
    if( parentAttr == null ) { return true; }
    entry = ptDS.GetListBoxEntry(parentAttr.getName());
    if( entry == null ) { return true; }
    if( entry.SizeDepAttr() == 0 ) { return true; }
    int sz = entry.SizeDepAttr();
    for( int x = 0; x < sz; x++ )
    {
      FormAttribute childAttr = fd.getAttribute( entry.GetDepAttrbyIndex(x) );
      if( childAttr != null && childAttr.getReadOnly() == false ) { return false; }
    }
    return true;
  }

  /**
   * Takes the read-only flag of the first form attribute that reports being this attribute's
   * parent; with no context or no parent found it returns true, which suppresses the
   * dependent-list function.
   */
  private boolean MyParentIsReadOnly( String attrName )
  {
    if( contextData == null ) { return true; }
    Enumeration en = contextData.getContextData().enumValues();
    while( en.hasMoreElements() )
    {
      FormAttribute fa = (FormAttribute)en.nextElement();
      if( fa.isParentOf(attrName) )
      {
        return fa.getReadOnly();
      }
    }
    return true;
  }
  /**
   * Unlike the two helpers above, this one defaults to false (editable) when there is no context
   * or the attribute is not in it.
   */
  private boolean ImReadOnly(String attrName)
  {
    if(contextData == null) { return false; }
    FormAttribute myAttr = contextData.getContextDataAttribute(attrName);
    if(myAttr != null)
    {
      return myAttr.getReadOnly();
    }

      return false;
  }
  //============================================================
 //============================================================
  private boolean ImNotDependent( ConfigEntry me, String dbPath)
  {
    return ( me.SizeDepAttr() == 0 && me.SizeDatabaseDepValues(dbPath) == 0 );
  }
  private boolean ImALeaf( ConfigEntry me, String dbPath)
  {
    return ( me.SizeDepAttr() == 0 && me.SizeDatabaseDepValues(dbPath) > 0 );
  }
  private boolean ImATopLevel( ConfigEntry me, String dbPath)
  {
    return ( me.SizeDepAttr() > 0 && me.SizeDatabaseDepValues(dbPath) == 0 );
  }
  //============================================================
  //============================================================
  private String OPT_ParseListbox( String attrName, PTError e, ConfigFile config)
  {
    StringBuilder retStr = new StringBuilder();
    retStr.append( "var RELOAD_" + attrName + " = new Array();" );
    retStr.append( PTUtility.Line_Separator );

    String attrNameToUse = attrName;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
      } else {
        // A non-attribute placeholder has no configured listbox, so only the stub is emitted.
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString();
      }
    }

    ConfigEntry listbox = null;

    try
    {
      // A null entry is not caught here; it fails in the classification tests below, which report
      // "Could not Parse Data".
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrNameToUse); }
      else { listbox = config.GetListBoxEntry(attrNameToUse); }
    }catch(Exception exc)
    {
      log.error("ParseListbox: Requested Attribute: " + attrNameToUse, exc);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrNameToUse));
      return null;
    }
    try
    {
      if( ImReadOnly(attrNameToUse) ) {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      if( AllMyChildrenAreReadOnly(attrNameToUse) ) {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      String token = (String)this.getGlobalParam("token");
      String chosenDb = pickDatabase(token);
      // A null database from pickDatabase is replaced by the user's default database when that can
      // be fetched; otherwise it stays null.
      if (chosenDb == null) {
  	    try {
  	      // fall back to the user's default database
  	      chosenDb = new CcmApi().GetUserInfo(token).getDatabase();
  	    } catch(CcmApiException cae) {}
      }
      if( ImALeaf( listbox, chosenDb ) ) {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      if( ImNotDependent( listbox, chosenDb ) ) {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      if( ImATopLevel( listbox, chosenDb ) ) {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      int sz = 0;
      try
      {
    	// Failure to size the list counts as zero values, which gives the empty stub.
    	sz = listbox.SizeValues(chosenDb);
      }
      catch (Exception localException)
	  {
      }
      if(sz == 0)
      {
        retStr.append( "function " + attrName + "_LoadReloadList(){}" + PTUtility.Line_Separator );
        return retStr.toString();
      }
      retStr.append( "function " + attrName + "_LoadReloadList()" + PTUtility.Line_Separator);
      retStr.append( "{" + PTUtility.Line_Separator);/* function */
      retStr.append( "  var rL = RELOAD_" + attrName + ";" + PTUtility.Line_Separator);
      for(int x = 0; x < sz; x++)
      {
        // Each value is escaped with escape16 and wrapped in unescape, so the page receives the
        // text unchanged; index x matches the value's position in the listbox.
        retStr.append( "  rL[" + Integer.toString(x) + "] = unescape(\"" + PTUtility.escape16(listbox.GetValuebyIndex(chosenDb, x)) + "\");" + PTUtility.Line_Separator);
      }
      retStr.append( "}" + PTUtility.Line_Separator );
      return retStr.toString();
    }catch(Exception exc)
    {
      e.setGeneralError("Could not Parse Data");
      log.error(exc);
    }
    return null;
  }
  //============================================================
  //============================================================
  private String OPT_ParseDepList( String attrName, PTError e, ConfigFile config )
  {
    StringBuilder retStr = new StringBuilder();
    retStr.append( "var DEP_LISTS_" + attrName + " = new Array();" );
    retStr.append( PTUtility.Line_Separator );

    String attrNameToUse = attrName;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
      } else {
        // A non-attribute placeholder gets only the stub, as in OPT_ParseListbox.
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString();
      }
    }

    ConfigEntry listbox = null;

    try
    {
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrNameToUse); }
      else { listbox = config.GetListBoxEntry(attrNameToUse); }
    }catch(Exception exc)
    {
      log.info("ParseDepList: Requested Attribute: " + attrNameToUse);
      log.error(exc);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrNameToUse));
      return null;
    }
    try
    {
      if( ImReadOnly(attrNameToUse) ) {
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      // A read-only parent cannot change, so no reload function is needed.
      if( MyParentIsReadOnly(attrNameToUse) ) {
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      String token = (String)this.getGlobalParam("token");
      String chosenDb = pickDatabase(token);
      // Same null-database fallback as in OPT_ParseListbox.
      if (chosenDb == null) {
		try {
		  // fall back to the user's default database
		  chosenDb = new CcmApi().GetUserInfo(token).getDatabase();
		} catch(CcmApiException cae) {}
      }
      if( ImNotDependent( listbox, chosenDb ) ) {
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      if( ImATopLevel( listbox, chosenDb ) ) {
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString(); }
      int sz = 0;
      try
      {
		sz = listbox.SizeDatabaseDepValues(chosenDb);
      }catch (Exception localException)
	  {}
      if(sz == 0)
      {
        retStr.append( "function " + attrName + "_LoadDepList(lbPos){}" + PTUtility.Line_Separator );
        return retStr.toString();
      }
      retStr.append( "function " + attrName + "_LoadDepList(lbPos)" + PTUtility.Line_Separator);
      retStr.append( "{" + PTUtility.Line_Separator);/* function */
      retStr.append( "  var dL = DEP_LISTS_" + attrName + ";" + PTUtility.Line_Separator);
      // Clearing the array first keeps entries from a previously selected parent position out of
      // the new list.
      retStr.append( "  dL.length = 0;" + PTUtility.Line_Separator );
      retStr.append( "  switch(lbPos){" + PTUtility.Line_Separator );
      for(int x = 0; x < sz; x++)
      {
        // Dependency index x becomes switch case x; an unknown dependent listbox name gives null,
        // its size lookup fails and is caught, and that case stays empty.
        ConfigEntry tmpDepList = null;
        if(config == null) {
          tmpDepList = ptDS.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(x, chosenDb));
        }
        else {
          tmpDepList = config.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(x, chosenDb));
        }
        retStr.append( "  case " + Integer.toString(x) + ": {" + PTUtility.Line_Separator );
        int tmpSz = 0;
        try
        {
        	tmpSz = tmpDepList.SizeValues();
        }
        catch (Exception localException1)
		{
        }
        for(int y = 0;y < tmpSz; y++)
        {
          retStr.append( "    dL[" + Integer.toString(y) + "] = unescape(\"" + PTUtility.escape16(tmpDepList.GetValuebyIndex(y)) + "\");" + PTUtility.Line_Separator );
        }
        retStr.append( "  } break;" + PTUtility.Line_Separator );
      }
      // Closes both the switch and the function.
      retStr.append( "}}" + PTUtility.Line_Separator );
      return retStr.toString();
    }
    catch(Exception exc)
    {
      e.setGeneralError("Could not Parse Data");
      log.error(exc);
    }
    return null;
  }
  //============================================================
  //============================================================
  private String OPT_ParseDepFunction( String attrName, PTError e, ConfigFile config)
  {
    StringBuilder retStr = new StringBuilder();

    if ("false".equalsIgnoreCase((String)this.getGlobalParam("SUB_DEP_CHECK"))) {
      return retStr.toString();
    }

    // formAttrName keeps the page field name, while attrName may be replaced by the placeholder's
    // attribute for the configuration lookup.
    String formAttrName = attrName;

    boolean useAttributes = false;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrName = placeholder.getAttributeOrType();
        // An attribute with duplicates cannot be mapped to a single field, so nothing is emitted.
        if (promptingQueryDef.attributeHasDuplicates(attrName)) {
          return retStr.toString();
        }
        useAttributes = true;
      } else {
        return retStr.toString();
      }
    }

    ConfigEntry listbox = null;

    try
    {
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrName); }
      else { listbox = config.GetListBoxEntry(attrName); }
    }catch(Exception exc)
    {
      log.info("OPT_ParseDepFunction: Requested Attribute: " + attrName);
      log.error(exc);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrName));
      return null;
    }
    // An unknown listbox gives a null entry, which fails at SizeDepAttr and is reported by the
    // catch below as "Could not Parse Data".
    try
    {
      int sz = listbox.SizeDepAttr();
      for( int x = 0; x < sz; x++ )
      {
        String dependentAttributeName = listbox.GetDepAttrbyIndex(x);
        String formDependentAttributeName = dependentAttributeName;
        if (useAttributes) {
          // A dependent with duplicates stops the loop and returns only what was built so far; a
          // dependent with no placeholder is skipped.
          if (promptingQueryDef.attributeHasDuplicates(dependentAttributeName)) {
            return retStr.toString();
          }
          Placeholder dependentPlaceholder = promptingQueryDef.getPlaceholderByAttribute(dependentAttributeName);
          if (dependentPlaceholder == null) {
            continue;
          }
          // In placeholder mode the dependent's pseudonym is the field name used on the page.
          formDependentAttributeName = dependentPlaceholder.getPseudonymn();
        }
        // Only dependents present in the form context get reload code.
        if( hasDepAttr(dependentAttributeName))
        {
          retStr.append( PTUtility.Line_Separator);
          retStr.append( "if(!CtrlUtils.isReadOnly('"+formDependentAttributeName+"'))" + PTUtility.Line_Separator);
          retStr.append( "{" + PTUtility.Line_Separator);
          retStr.append( "  var lbPos = CtrlUtils.getListboxPosition('" + formAttrName + "', CtrlUtils.getValue('" + formAttrName + "'));" + PTUtility.Line_Separator);
          retStr.append( "  CtrlUtils.loadListbox('" + formDependentAttributeName + "', CtrlUtils.getDepList('" + formDependentAttributeName + "', lbPos), CtrlUtils.isModifiedByUser('" + formAttrName + "'));" + PTUtility.Line_Separator);
          retStr.append( "  CtrlUtils.listboxChangeFocus('" + formDependentAttributeName + "', CtrlUtils.isModifiedByUser('" + formAttrName + "'));" + PTUtility.Line_Separator);
          retStr.append( "}" + PTUtility.Line_Separator);
        }
      }
      return retStr.toString();
    }catch(Exception exc)
    {
      e.setGeneralError("Could not Parse Data");
      log.error(exc);
    }
    return null;
  }
  //============================================================
  //============================================================

  private String ParseListbox( String attrName, PTError e, ConfigFile config )
  {
    String listname = "RELOAD_" + attrName;
    StringBuilder retStr = new StringBuilder();
    retStr.append( "var " + listname + " = new Array(); //LISTBOX");
    retStr.append( PTUtility.Line_Separator );

    String attrNameToUse = attrName;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
      } else {
        // A non-attribute placeholder yields only the empty array declaration.
        return retStr.toString();
      }
    }
    ConfigEntry listbox = null;

    try
    {
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrNameToUse); }
      else { listbox = config.GetListBoxEntry(attrNameToUse); }
    }catch(Exception exc)
    {
    	log.info("ParseListbox: " + exc.getMessage());
    	log.info("ParseListbox: Requested Attribute: " + attrNameToUse);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrNameToUse));
      return null;
    }
    try
    {
      String token = (String)this.getGlobalParam("token");
      String chosenDb = pickDatabase(token);

      int sz = 0;
      try
      {
    	// Failure to size the list yields an empty array rather than an error.
    	sz = listbox.SizeValues(chosenDb);
      }catch(Exception exc)
      {
      }
      for(int x=0; x < sz; x++)
      {
        retStr.append( listname );
        retStr.append ( "[" );
        retStr.append ( x );
        retStr.append ( "] = new Array(); //LISTBOX ENTRY" );
        retStr.append( PTUtility.Line_Separator );
        retStr.append( listname );
        retStr.append ( "[" );
        retStr.append( x );
        retStr.append( "][0] = " );
        retStr.append( x );
        retStr.append( "; //VALUE");
        retStr.append( PTUtility.Line_Separator );
        retStr.append( listname );
        retStr.append ( "[" );
        retStr.append( x );
        retStr.append( "][1] = unescape(\"" );
        retStr.append( PTUtility.escape16(listbox.GetValuebyIndex(chosenDb, x))) ;
        retStr.append( "\"); //TEXT");
        retStr.append( PTUtility.Line_Separator );
      }
      return retStr.toString();
    }catch(Exception exc)
    {
      // The message is appended and then marked as a general error, rather than passed in a single
      // call.
      e.appendMessage("Could not Parse Data");
      e.setGeneralError();
      log.error(exc);
    }
    return null;
  }

  /**
   * Emits one script statement pair per dependent attribute present in the form context. For form
   * F, parent P and dependent D it writes D_LoadListBox(window.document.F.D,
   * DEP_LISTS_D[P_ListBoxPosition(window.document.F.P.options[window.document.F.P.selectedIndex].text)]);
   * followed by D_ChangeFocus();. The same SUB_DEP_CHECK, placeholder and duplicate rules as
   * OPT_ParseDepFunction apply.
   */
  private String ParseDepFunction( String attrName, String form, PTError e, ConfigFile config)
  {
    StringBuilder retStr = new StringBuilder();

    if ("false".equalsIgnoreCase((String)this.getGlobalParam("SUB_DEP_CHECK"))) {
      return retStr.toString();
    }

    String formAttrName = attrName;

    boolean useAttributes = false;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrName = placeholder.getAttributeOrType();
        if (promptingQueryDef.attributeHasDuplicates(attrName)) {
          return retStr.toString();
        }
        useAttributes = true;
      } else {
        return retStr.toString();
      }
    }

    ConfigEntry listbox = null;
    try
    {
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrName); }
      else { listbox = config.GetListBoxEntry(attrName); }
    }catch(Exception exc)
    {
      log.info("ParseDepFunction: " + exc.getMessage());
      log.info("ParseDepFunction: Requested Attribute: " + attrName);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrName));
      return null;
    }
    try
    {
      int sz = listbox.SizeDepAttr();
      for( int x = 0; x < sz; x++ )
      {
        String dependentAttributeName = listbox.GetDepAttrbyIndex(x);
        String formDependentAttributeName = dependentAttributeName;
        if (useAttributes) {
          if (promptingQueryDef.attributeHasDuplicates(dependentAttributeName)) {
            return retStr.toString();
          }
          Placeholder dependentPlaceholder = promptingQueryDef.getPlaceholderByAttribute(dependentAttributeName);
          if (dependentPlaceholder == null) {
            continue;
          }
          formDependentAttributeName = dependentPlaceholder.getPseudonymn();
        }
        if( hasDepAttr(dependentAttributeName))
        {
          retStr.append(formDependentAttributeName);
          retStr.append( "_LoadListBox(" );
          retStr.append( "window.document." + form + "." + formDependentAttributeName );/* DEP */
          retStr.append( "," );
          retStr.append( "DEP_LISTS_" + formDependentAttributeName + "[" );/* LISTBOX */
          retStr.append(formAttrName + "_ListBoxPosition("/* INDEX */);/* INDEXTOVALUE */
          retStr.append( "window.document." + form + "." + formAttrName /* FROM */+ ".options[" );
          retStr.append( "window.document." + form + "." + formAttrName /* FROM */+ ".selectedIndex" );
          retStr.append( "].text)]);" );
          retStr.append( PTUtility.Line_Separator);
          retStr.append( formDependentAttributeName /* TO */+ "_ChangeFocus();" );
          retStr.append( PTUtility.Line_Separator);
        }
      }
      return retStr.toString();
    }catch(Exception exc)
    {
      e.setGeneralError("Could not Parse Data");
      log.error(exc);
    }
    return null;
  }

  /**
   * Emits DEP_LISTS_<attr> as an object keyed by dependency index x, where each entry is an array
   * of [y, text] pairs for the dependent listbox at that index; it pairs with the older dependency
   * function above.
   */
  private String ParseDepList( String attrName, PTError e, ConfigFile config )
  {
    String listname = "DEP_LISTS_" + attrName;
    StringBuilder retStr = new StringBuilder();
    retStr.append( "var " + listname + " = new Object(); //LIST OF LISTBOXES");
    retStr.append( PTUtility.Line_Separator );

    String attrNameToUse = attrName;
    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
      } else {
        return retStr.toString();
      }
    }
    ConfigEntry listbox = null;

    try
    {
      if(config == null) { listbox = ptDS.GetListBoxEntry(attrNameToUse); }
      else { listbox = config.GetListBoxEntry(attrNameToUse); }
    }catch(Exception exc)
    {
      log.info("ParseDepList: " + exc.getMessage());
      log.info("ParseDepList: Requested Attribute: " + attrNameToUse);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrNameToUse));
      return null;
    }
    try
    {
    	String token = (String)this.getGlobalParam("token");
        // A database that cannot be chosen throws here and is reported as "Could not Parse Data".
        String chosenDb = pickDatabase(token);

        int sz = 0;
        try
        {
      	sz = listbox.SizeDatabaseDepValues(chosenDb);
        }catch(Exception exc)
        {
        }
        for(int x=0; x < sz; x++)
        {
          ConfigEntry tempDepList = null;
          if(config == null) {
            tempDepList = ptDS.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(x, chosenDb));
          }
          else {
            tempDepList = config.GetListBoxEntry(listbox.GetDatabaseDepValuebyIndex(x, chosenDb));
          }
          retStr.append( listname );
          retStr.append ( "[" );
          retStr.append ( x );
          retStr.append ( "] = new Array(); //LISTBOX" );
          retStr.append( PTUtility.Line_Separator );
          int tsz = 0;
          try
          {
        	// An unknown dependent listbox gives null; its size lookup fails and is caught,
        	// leaving an empty array for that index.
        	tsz = tempDepList.SizeValues();
          }
          catch (Exception localException)
		  {
          }
          for(int y=0; y < tsz; y++)
          {
            retStr.append( listname + "[" );
            retStr.append( x );
            retStr.append( "][" );
            retStr.append( y );
            retStr.append( "] = new Array(); //LISTBOX ENTRY" );

            retStr.append( PTUtility.Line_Separator );
            retStr.append( listname + "[" );
            retStr.append( x );
            retStr.append( "][" );
            retStr.append( y );
            retStr.append( "][0] = " );
            retStr.append( y );
            retStr.append( "; //VALUE" );
            retStr.append( PTUtility.Line_Separator );
            retStr.append( listname + "[" );
            retStr.append( x );
            retStr.append( "][" );
            retStr.append( y );
            retStr.append( "][1] = unescape(\"" );
            retStr.append( PTUtility.escape16(tempDepList.GetValuebyIndex(y))) ;
            retStr.append( "\"); //TEXT" );
            retStr.append( PTUtility.Line_Separator );
          }
        }
        return retStr.toString();
    }catch(Exception exc)
    {
      e.setGeneralError("Could not Parse Data");
      log.error(exc);
    }
    return null;
  }

  /**
   * A non-attribute placeholder gives false without an error; a missing listbox gives false and
   * records an error.
   */
  private boolean isExternalListbox(String attrName, PTError e, ConfigFile config)
  {
    String attrNameToUse = attrName;

    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
      } else {
        return false;
      }
    }

    try
    {
	  ConfigEntry listbox = getListbox(attrNameToUse, config);
      // A non-empty external setting means the listbox values come from an external source.
      return listbox.getExternal().length() > 0 ? true : false;
    }
    catch (MissingConfigEntryException ex)
    {
      log.info("Cannot find requested listbox attribute: " + attrNameToUse);
      e.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", attrNameToUse));
      return false;
    }
  }

  /**
   * Builds script that fills an ancestors array with one object per ancestor listbox in dependency
   * order, recording its config name and its current page value. The value is null when no page
   * element with that id exists.
   */
  private String getAncestorsArray(String attrName)
  {
    StringBuilder ret = new StringBuilder(256);
    ret.append("var ancestors = new Array();");
    ret.append(PTUtility.Line_Separator);

    String attrNameToUse = attrName;
    boolean useAttributes = false;

    if (placeholder != null) {
      if (placeholder.isAttributeBased()) {
        attrNameToUse = placeholder.getAttributeOrType();
        // An attribute with duplicates cannot map to a single form field, so only the empty array
        // declaration is returned.
        if (promptingQueryDef.attributeHasDuplicates(attrNameToUse)) {
          return ret.toString();
        }
        useAttributes = true;
      } else {
        return ret.toString();
      }
    }

    List ancestors = PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attrNameToUse);

    for (int i = 0; i < ancestors.size(); i++) {
      String ancestorAttr = (String)ancestors.get(i);
      String formAncestorAttr = ancestorAttr;
      if (useAttributes) {
        // The ancestor's pseudonym becomes the element id; an ancestor without a placeholder keeps
        // its own attribute name.
        Placeholder ancestorPlaceholder = promptingQueryDef.getPlaceholderByAttribute(ancestorAttr); //without a selector the attribute name itself is used
        if (ancestorPlaceholder != null) {
          formAncestorAttr = ancestorPlaceholder.getPseudonymn();
        }
      }
      ret.append("ancestors[" + i + "] = new Object()");
      ret.append(PTUtility.Line_Separator);
      ret.append("ancestors[" + i + "].name = \"" + ancestorAttr + "\";");
      ret.append(PTUtility.Line_Separator);
      ret.append("ancestors[" + i + "].value = document.getElementById('" + formAncestorAttr + "') ? " +
          "CtrlUtils.getValue('" + formAncestorAttr + "') : null;");
      ret.append(PTUtility.Line_Separator);
    }
    return ret.toString();
  }

  /**
   * Turns a null lookup result into MissingConfigEntryException, so callers such as
   * isExternalListbox handle an unknown name in their catch.
   */
  private ConfigEntry getListbox(String attr, ConfigFile config) throws MissingConfigEntryException
  {
    ConfigEntry entry = null;
    if (config == null) {
      entry = ptDS.GetListBoxEntry(attr);
    } else {
      entry = config.GetListBoxEntry(attr);
    }
    if (entry == null) {
      throw new MissingConfigEntryException("Unknown listbox.");
    } else {
      return entry;
    }
  }

  /**
   * Writes one OPTION element into ret, with SELECTED when selected is true; value and text are
   * appended exactly as given.
   */
  public static void generateOption(StringBuilder ret, String value, String text, boolean selected)
  {
	ret.append(selected ? "<OPTION SELECTED VALUE='" : "<OPTION VALUE='");
	ret.append(value);
	ret.append("'>");
	ret.append(text);
	ret.append("</OPTION>");
  }

  /**
   * The first option has value -1 and the system default text, and each list entry follows with
   * its zero-based position as value; for ["X","Y"] the values are -1, 0 and 1.
   */
  private static String toHtmlOptions(List values) {
    StringBuilder ret = new StringBuilder();
    generateOption(ret, "-1",
        PTUtility.getSystemData().GetListboxDefault(), false);

    ListIterator lisit = values.listIterator();
    while (lisit.hasNext()) {
      String value = (String)lisit.next();
      // previousIndex after next gives the index of the element just returned.
      generateOption(ret, String.valueOf(lisit.previousIndex()), value, false);
    }

    return ret.toString();
  }
}
