/*
 * Loads the shipped configuration on a temporary copy and installs a licence manager reading
 * license_data.txt from the wsconfig directory. It then parses the shipped struts-user.xml.master
 * into a module config with Struts' own rule set and runs UserLoginAction.execute with the
 * /userLoginAction mapping and its form bean. It checks that the forward names the login JSP, that
 * the JSP exists under src/main/webapp, and that the form's errorMsg holds the
 * licenseServerNotConfiguredForUser resource string.
 */
package com.torlavex.cs.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;

import org.apache.commons.digester.Digester;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.ConfigRuleSet;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.Test;

/** The login page action of the shipped Struts configuration: without a licence server it forwards to the login view with the refusal. */
public class UserLoginActionTest
{
    @Test
    public void loginPageShowsTheLicenceRefusal() throws Exception
    {
        // The loaded data is kept to look up the expected resource string at the end.
        SystemData data = SystemDataTest.loadShippedConfiguration();
        ServiceLocator.setLicenseManager(new LicenseManagerImpl(PTUtility.getWsconfigDir() + "license_data.txt"));

        ModuleConfig config = new ModuleConfigImpl("");
        Digester digester = new Digester();
        // Maps the configuration's DTD public identifier to the copy inside the Struts jar, so the
        // parser resolves it from the classpath.
        digester.register("-//Apache Software Foundation//DTD Struts Configuration 1.3//EN",
                ActionServlet.class.getResource("/org/apache/struts/resources/struts-config_1_3.dtd").toString());
        // The config must be on the stack before parsing so the rule set adds the parsed actions
        // and form beans to it.
        digester.push(config);
        digester.addRuleSet(new ConfigRuleSet());
        digester.parse(new File("src/main/webapp/WEB-INF/wsconfig/system/struts-user.xml.master"));
        // Freezing after parsing completes the config before the lookups below.
        config.freeze();
        ActionMapping mapping = (ActionMapping) config.findActionConfig("/userLoginAction");
        // The form is created from the form bean config that the mapping names, with no servlet.
        DynaActionForm form = (DynaActionForm) config.findFormBeanConfig(mapping.getName()).createActionForm((ActionServlet) null);

        // Request and response are null, so the path taken for a missing licence server must read
        // neither.
        ActionForward forward = new UserLoginAction().execute(mapping, form, null, null);

        assertEquals("/WEB-INF/views/login.jsp", forward.getPath());
        // Checks the forwarded path against the web application tree, so a forward to a JSP that
        // does not exist fails here.
        assertTrue(new File("src/main/webapp" + forward.getPath()).isFile());
        assertEquals(data.getResourceString("licenseServerNotConfiguredForUser"), form.get("errorMsg"));
    }
}
