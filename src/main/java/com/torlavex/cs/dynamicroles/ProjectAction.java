/*
 * Struts action that serves a page with a fixed sample project and the names of the process's
 * attribute definitions, both stored as request attributes before forwarding to success.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.Named;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ProjectAction.java,1:java:W#1 %")
public class ProjectAction extends Action {
	/**
	 * Built anew on every request, always with guid "123" and role database guid "123".
	 */
	static Project dummy() {
		List<ProjectRole> roles = Arrays.asList(
			new ProjectRole("Lead", Arrays.asList("alice", "carol"), "123"),
			new ProjectRole("Manager", Arrays.asList("dave", "erin"), "123")
		);

		// Each OR-rule holds a single attribute and passes null as its second argument.
		List<ProjectOrRule> rules = Arrays.asList(
			new ProjectOrRule(Arrays.asList(new RuleAttribute("release", "1.0")), null),
			new ProjectOrRule(Arrays.asList(new RuleAttribute("resolver", "user01")), null),
			new ProjectOrRule(Arrays.asList(new RuleAttribute("keyword", "blah")), null)
		);
		
		// The six-argument constructor leaves the parent guid null and no inherited lists are set,
		// so isAdmin is true only for grace and heidi.
		return new Project("123", "Dummy Project", Arrays.asList("grace", "heidi"), Arrays.asList("ivan", "judy"), roles, rules);
	}
	
	/**
	 * Keeps input order. The result is sized to the input count.
	 */
	private static List<String> getNames(List<? extends Named> names) {
		List<String> result = Generic.arrayList(names.size());
		for (Named name : names) {
			result.add(name.getName());
		}
		return result;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		request.setAttribute("project", dummy());

		// Attribute definitions are turned into their names in the order the process returns them.
		List<String> attributes = getNames(ServiceLocator.processService().getProcess().getAttributeDefs());
		request.setAttribute("attributeNames", attributes);

		// The success forward must exist in this action's mapping, because findForward returns
		// null otherwise.
		return mapping.findForward("success");
	}
}
