package com.lanteza.wms.vhost;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VHostTest
{
	// a new application's config takes its values, in an element of the template that is empty too
	@Test
	public void applicationConfigValueFillsAnEmptyElement() throws Exception
	{
		File config = File.createTempFile("Application", ".xml");
		config.deleteOnExit();
		Files.write(config.toPath(), "<Root><Application><Description></Description><Name>old</Name></Application></Root>".getBytes());
		assertTrue(VHost.updateXMLElementValue(config.getPath(), "Description", "my app"));
		assertTrue(VHost.updateXMLElementValue(config.getPath(), "Name", "new"));
		String xml = new String(Files.readAllBytes(config.toPath()));
		assertTrue(xml, xml.contains("<Description>my app</Description>") && xml.contains("<Name>new</Name>"));
	}

	// the watchdog of a vhost whose watchdog work fails on each pass still waits between passes and stops when halted
	@Test
	public void watchdogStopsWhenHaltedThoughItsWorkFails() throws Exception
	{
		final int[] passes = {0};
		VHostWatchdog watchdog = new VHostWatchdog(new VHost("watchdogtest")
		{
			public void doWatchdog()
			{
				passes[0]++;
				throw new IllegalStateException("watchdog work failed");
			}
		}, 50);
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(300);
		watchdog.halt();
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
		assertTrue(passes[0] < 20);
	}
}
