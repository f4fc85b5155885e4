package com.torlavex.cs.config;

import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * retrieves listbox values from ChangeInfo.cmc
 */

public class ListboxValues {
	public static final String SCCS_ID = "@(#) %full_filespec: ListboxValues.java,3:java:W#1 %";

	/**
	 * An unknown listbox throws IllegalArgumentException. An empty external setting means a local
	 * listbox; anything else is fetched externally.
	 */
	public List<NameValueBean> getListboxEntries (UserInfo userInfo, String listboxName)
	{
		ConfigEntry listboxConfig = getListboxConfig (userInfo, listboxName);

		// Local list box or External list box
		if (0 == listboxConfig.getExternal ().length ())
			return getLocalListboxOrValueListboxEntries (userInfo, listboxConfig);
		else
			return getExternalListboxEntries (userInfo, listboxName);
	}

	public List<NameValueBean> getValueListboxEntries (UserInfo userInfo, String listboxName)
	{
		return getLocalListboxOrValueListboxEntries (userInfo, getValueListboxConfig (userInfo, listboxName));
	}

	protected ConfigEntry getListboxConfig (UserInfo userInfo, String listboxName)
	{
		PTError err = new PTError ();
		ConfigEntry listboxConfig = PTUtility.getSystemData ().GetListBoxItem (listboxName, userInfo.getToken (), 0, err);

		// There ought to be a listbox with the name that was given.
		if (null == listboxConfig ||
			err.isFatalError ())
		{
			// A fatal error counts as an unknown listbox even if an entry came back.
			String errMsg = PTUtility.getStringProvider ().getResourceString ("unknownListboxX", listboxName);
			throw new IllegalArgumentException (errMsg);
		}
		return listboxConfig;
	}

	protected ConfigEntry getValueListboxConfig (UserInfo userInfo, String valueListboxName)
	{
		PTError err = new PTError ();
		ConfigEntry valueListboxConfig = PTUtility.getSystemData ().GetValueListBoxItem (valueListboxName, userInfo.getToken (), err);

		// There ought to be a listbox with the name that was given.
		if (null == valueListboxConfig||
			err.isFatalError ())
		{
			String errMsg = PTUtility.getStringProvider ().getResourceString ("unknownValueListboxX", valueListboxName);
			throw new IllegalArgumentException (errMsg);
		}
		return valueListboxConfig;
	}

	private List<NameValueBean> getLocalListboxOrValueListboxEntries (UserInfo userInfo, final ConfigEntry listboxConfig)
	{
		// A leading default entry with a null value is added, except for "created_in". Values
		// equal to the default text are skipped, so it appears at most once.
		List<NameValueBean> listboxEntries = new ArrayList<NameValueBean> ();
		//
		// A non local list box has 0 values. A local list box has at least one.
		//
		String defaultText = getDefaultText ();

		// Add a blank as the first entry, except for the creation/directory list box
		if (!listboxConfig.GetName ().equals ("created_in"))
			listboxEntries.add (new NameValueBean (defaultText, null));

		// The count and the values are read for the user's database.
		int nValues = listboxConfig.SizeValues (userInfo.getDatabase ());

		for (int nCurVal = 0; nCurVal < nValues; ++nCurVal)
		{
			String value = listboxConfig.GetValuebyIndex (userInfo.getDatabase(), nCurVal);
			String label = listboxConfig.GetLabelbyIndex (nCurVal);
			// An empty or missing label falls back to the value itself.
			if (null == label || 0 == label.length())
				label = value;

			// Multiple instances of the same value is not permitted; the default
			// value has already been added above, so skip it here.
			if (value.equals (defaultText))
				continue;

			// Add the value to the listbox entries.
			listboxEntries.add(new NameValueBean (label, value));
		}

		return listboxEntries;
	}

	/**
     * Return list box values for an External list box using external communication
	 * for Change with a Torlavex Synergy CM Server.
	 */
    private List<NameValueBean> getExternalListboxEntries(UserInfo userInfo, String listboxName)
	{
        String query = "QUERY";
        ExternalListboxFetcher listboxFetcher = new ExternalListboxFetcher ( userInfo );
        List<String> values;
        try
        {
            values = listboxFetcher.getListboxValues ( listboxName,
                                                       query,
                                                       Collections.emptyMap());
        }
        catch (MissingConfigEntryException e)
        {
            // Wrapped so callers see the same exception type as for an unknown local listbox.
            throw new IllegalArgumentException (e);
        }

        return convertValuesToEntries(values);
    }

    /**
     * Converts value Strings to NameValueBeans to be used by the ComboBox code.
     */
    private List<NameValueBean> convertValuesToEntries ( List<String> values )
    {
    	String defaultText = this.getDefaultText ();
        List<NameValueBean> entries = new ArrayList<NameValueBean> ( values.size () );
        for (String value : values)
        {
        	// Unlike local listboxes, no leading default entry is added here. A value matching the
        	// default text gets a null value, like the local default entry.
        	if ( value.equals (defaultText) )
        	{
    			entries.add (new NameValueBean ( defaultText, null ));
        	}
        	else
        		entries.add (new NameValueBean ( value, value ));
        }

        return entries;
    }

    /**
     * Returns the pre-configured default text for listboxes.
     */
    protected String getDefaultText ()
    {
        // Read on every call, so the default text follows the current system data.
        return PTUtility.getSystemData ().GetListboxDefault ();
    }
}
