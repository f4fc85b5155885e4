/*
 * Loads one named browsable query for editing, plus the relation attributes and filters the editor
 * offers. The token becomes a licensed user first, then three form parameters are required, with
 * only the first missing one reported. The user and admin flags select which query set to read; a
 * missing set or unknown query name ends on the block-message page. Otherwise the sorted relation
 * attributes and the configured filters go on the request before forwarding.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.UnknownBrowsableQueryException;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class BrowsableQueryLoaderAction extends Action {

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    UserInfo adminUser;
    DynaActionForm dynaForm = (DynaActionForm) form;
    try {
      adminUser = ActionUtils.activateUser(dynaForm.getString("token"));
    } catch (CcmApiException e) {
      return ActionUtils.invalidToken(mapping, request);
    } catch (LicensingException e) {
      return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
    }

    request.setAttribute("user", new User(adminUser));

    boolean err = false;
    String queryName = dynaForm.getString("browsableQueryName");
    Boolean isAdminDefined = ((Boolean) dynaForm.get("isAdminDefined"));
    Boolean asAdmin = ((Boolean) dynaForm.get("asAdmin"));
    // Checks run in order and stop at the first gap, so a request missing both the name and the
    // flags reports only browsableQueryName.
    if (ActionUtils.isMissing(queryName)) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "browsableQueryName");
      err = true;
    } else if (isAdminDefined == null) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "isAdminDefined");
      err = true;
    } else if (asAdmin == null) {
      ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
      err = true;
    }

    if (err) {
      return mapping.findForward(ActionUtils.BLOCK_MESSAGE);
    }

    BrowsableQueries bqs = null;
    // Unboxing is reached only after both flags were checked for null; admin query sets are used
    // only when the query is admin-defined and the caller asks to act as admin, e.g. true and
    // false gives false.
    boolean isAdmin = (isAdminDefined && asAdmin);
    bqs = new BrowsableQueriesMgr(adminUser, isAdmin).getBrowsableQueries(true);
    try {
      // A null set is turned into the same exception an unknown name raises, so both cases share
      // one error path.
      if (bqs == null) {
        /* This should not occur if auth server is up */
        throw new UnknownBrowsableQueryException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
      }
      request.setAttribute("browsableQuery", bqs.getBrowsableQuery(queryName));

    } catch (UnknownBrowsableQueryException e) {
      request.setAttribute("errorMessage", e.getMessage());
      return mapping.findForward(ActionUtils.BLOCK_MESSAGE);
    }

    /* Collect all CCM relation attributes */
    List<AttributeDefinition> attrDefs = ServiceLocator.processService().getProcess().getAttributeDefs();
    List<AttributeDefinition> relAttrDefs = new ArrayList<AttributeDefinition>();
    // Keeps only relation-type attributes, dropping the one named exactly "NONE" and
    // "dynamic_attrs_orig" in any letter case.
    for (AttributeDefinition attrDef : attrDefs) {
      if (attrDef.getWebType().equals("CCM_RELATION") && !attrDef.getName().equals("NONE") && !attrDef.getName().equalsIgnoreCase("dynamic_attrs_orig")) {
        relAttrDefs.add(attrDef);
      }
    }
    // Sorts by alias with String.compareTo, which is case-sensitive, so "Zeta" sorts before
    // "alpha".
    Collections.sort(relAttrDefs, new Comparator<AttributeDefinition>() {
      @Override
      public int compare(AttributeDefinition o1, AttributeDefinition o2) {
        return o1.getAlias().compareTo(o2.getAlias());
      }

    });
    request.setAttribute("relationFilters", PTUtility.getSystemData().getBrowseRelationFilters());
    request.setAttribute("relationAttributes", relAttrDefs);

    return ActionUtils.validateFoward("loadBrowsableQuery", mapping, request);
  }
}
