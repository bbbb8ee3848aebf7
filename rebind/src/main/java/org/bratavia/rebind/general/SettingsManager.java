/*
 * Holds a fixed table of string settings, filled once in the private constructor and shared
 * through one lazily created instance; callers read values with getSetting and check keys with
 * hasSetting.
 */
package org.bratavia.rebind.general;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
	
	/**
	 * Nothing in this class changes entries after the constructor fills them.
	 */
	protected Map<String,String> settings;
	
	private static SettingsManager instance;
	
	private SettingsManager()
	{
		settings = new HashMap<String,String>();
		settings.put("hello", "Hello World!");
		
		settings.put("project-name", "reBiND");
		settings.put("project-title", "Biodiversity Needs Data");
		settings.put("project-logo", "resources/rebind-logo.png");
		settings.put("project-icon-ico", "resources/rebind-icon.ico");
		settings.put("project-icon-png", "resources/rebind-icon.png");
		settings.put("project-default-schema", "ABCD");

		// The folder settings below are absolute paths under this root.
		settings.put("project-db-root", "/db/rebind");
		settings.put("db-protected-folder", "/db/rebind/protected");
		settings.put("db-public-folder", "/db/rebind/public");
		settings.put("correction-config-folder", "/db/rebind/correction");
		settings.put("default-correction-config", "default-correction.xml");
		settings.put("correction-report-folder", "/db/rebind/correction/report");
		settings.put("correction-export-folder", "C:\\Users\\jdoe\\eXist-2.0\\rebind-correction-data\\");
		
		settings.put("metadata-file", "metadata.xml");
		
		settings.put("editable-filet-ypes", "xml,html,sql");
	}
	
	public static SettingsManager getInstance()
	{
		// Created on the first call and reused by every later call.
		if(instance==null)
			instance = new SettingsManager();
		return instance;
	}
	
	public String getSetting(String key)
	{
		// A missing key returns null, so hasSetting is the way to tell an absent key apart.
		if(settings.containsKey(key))
			return settings.get(key);
		else
			return null;
	}

	public boolean hasSetting(String key)
	{
		return settings.containsKey(key);
	}
	
	
	
	// test
	public static void main(String[] args)
	{
		System.out.println("compiled");
	}

	
}
