/*
 * Checks that a cloned key info builds the same header string as the original once the key id,
 * licence URL, custom attribute and header settings are set.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void cloneGivesTheSameHeader() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setLicenseURL("http://licence.example/rightsmanager.asmx");
		keyInfo.addWRMCustomAttribute("channel", "news");
		keyInfo.setWRMCustomAttributeXMLNS("urn:example");
		keyInfo.setWRMDSID("dsid1");
		keyInfo.setWRMHeaderXMLNS("urn:header");
		keyInfo.setWRMHeaderVersion("4.0.0.0");
		assertEquals(keyInfo.getWRMHeaderStr(), ((PlayReadyKeyInfo)keyInfo.clone()).getWRMHeaderStr());
	}
}
