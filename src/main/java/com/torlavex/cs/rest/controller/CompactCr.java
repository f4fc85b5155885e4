/*
 * Builds the compact form of one change request. It uses the problem number as the short title, an
 * icon resolved against the base URL, and small and large hover previews whose documents RestUrls
 * builds for that user and problem number. The two braced blocks keep each Preview local, so the
 * variable name can be reused.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;

@Version("%full_filespec: CompactCr.java,1:java:W#1 %")
public class CompactCr extends Compact {

	public CompactCr(UserInfo userInfo, String providerTitle, String problemNumber) {
		super(providerTitle);
		setShortTitle(problemNumber);
		setIcon(URI.create(PTUtility.getBaseUrl()).resolve(PTUtility.getPTImages() + "change_request_16x16.gif").toString());
		{
			Preview preview = new Preview();
			preview.setDocument(RestUrls.forSmallCrHover(userInfo, problemNumber));
			preview.setHintWidth("400px");
			preview.setHintHeight("75px");
			setSmallPreview(preview);
		}
		{
			Preview preview = new Preview();
			preview.setDocument(RestUrls.forLargeCrHover(userInfo, problemNumber));
			preview.setHintWidth("400px");
			preview.setInitialHeight("400px");
			preview.setHintHeight("300px");
			setLargePreview(preview);		
		}
	}

}
