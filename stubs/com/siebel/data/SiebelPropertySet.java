// Stand-in for Siebel's class of this name: Siebel is the host and supplies the real one.
package com.siebel.data;

import java.util.HashMap;
import java.util.Map;

public class SiebelPropertySet
{
	private final Map<String, String> properties = new HashMap<>();

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}
}
