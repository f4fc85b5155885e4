/*
 * Posts a body to CsOBJ with no request parameters and checks that the XML answer has fault code
 * 0. The answer names a file starting "apiObject_", and the file of that name in the temp folder
 * must hold exactly the posted bytes.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** CsOBJ: an object uploaded for the XML API lands in the temp folder under the name it answers. */
public class CsOBJTest
{
    @Test
    public void uploadIsSavedUnderTheAnsweredName() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        byte[] body = "attachment bytes".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // An empty parameter map: the upload carries only its body.
        new CsOBJ().doPost(ServletRequests.request(new HashMap<String, String>(), body), ServletRequests.response(out));

        String xml = out.toString("UTF-8");
        assertTrue(xml, xml.contains("<faultcode>0</faultcode>"));
        // The answered name is the text of csapi_response, up to the next tag.
        Matcher m = Pattern.compile("<csapi_response>(apiObject_[^<]*)</csapi_response>").matcher(xml);
        assertTrue(xml, m.find());
        assertArrayEquals(body, Files.readAllBytes(new File(PTUtility.getTempDir(), m.group(1)).toPath()));
    }
}
