/*
 * Finds the configuration object for a fingerprint class by naming convention. A class Foo maps to
 * the key "FooConfig". If no factory is registered under that key yet, the class of that name in
 * this package is loaded, which runs its static registration block. Failure to load the class, or
 * a class that still registers nothing, raises a RuntimeException.
 */
package net.za.grasser.duplicate.fingerprint.configure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.util.res.Debug;

public abstract class ConfigFactory
{
	private static final String CONFIG = "Config";

	/**
	 * Keyed by config class simple name and filled by each config class's static block through
	 * addFactory; a second registration under the same id replaces the first.
	 */
	private static final Map<String, ConfigFactory> factories = new HashMap<String, ConfigFactory>();

	protected abstract FingerprintConfig create();

	public static void addFactory(String id,ConfigFactory factory)
	{
		factories.put(id, factory);
	}

	public static FingerprintConfig getConfig(Class<? extends AbstractFingerprint> cls)
	{
		String cfg = cls.getSimpleName() + CONFIG;
		List<String> replace = new ArrayList<String>();
		replace.add(cfg);
		if (!factories.containsKey(cfg))
		{
			try
			{
				String full = ConfigFactory.class.getPackage().getName() + '.' + cfg;
				// Class.forName initialises the class, and that initialisation is what puts its
				// factory into the map.
				Class.forName(full);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(Debug.getString(ConfigFactory.class,1,replace));
			}

			if (!factories.containsKey(cfg))
			{
				throw new RuntimeException(Debug.getString(ConfigFactory.class,2,replace));
			}
		}

		// The factories shown return their class's singleton, so repeated lookups yield the same
		// object.
		return factories.get(cfg).create();

	}
}
