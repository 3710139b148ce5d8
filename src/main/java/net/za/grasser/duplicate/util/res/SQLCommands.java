/*
 * Looks up SQL text in the res.sql bundle chosen by the configured dialect and version. Each
 * result is cached per instance, so repeated requests skip the bundle. Class-and-id lookups go
 * through Resource with placeholder expansion; plain keys are read from the bundle as they are.
 */
package net.za.grasser.duplicate.util.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.Strings;

public class SQLCommands {

    private static final String DEFAULT_DIALECT = "mysql";
    private static final String DEFAULT_VERSION = "5.0";
    private static final String VERSION = "version";
    private static final String DIALECT = "sqlanguage";
    static {
        Configure.load();
    }
    private final Map<String, String> resource = new HashMap<String, String>();
    protected ResourceBundle RESOURCE_BUNDLE;

    public SQLCommands() {
        super();
        final String lang = Configure.getProperty(DIALECT, DEFAULT_DIALECT, SQLCommands.class.getName());
        final String ver = Configure.getProperty(VERSION, DEFAULT_VERSION, SQLCommands.class.getName());
        // Dialect and version fill the Locale's language and country slots, so a bundle named for
        // both, such as res.sql_mysql_5.0, is preferred.
        this.RESOURCE_BUNDLE = ResourceBundle.getBundle("res.sql", new Locale(lang, ver));
    }

    public String getString(final Class<?> c, final int id) {
        final String key = c.getSimpleName() + Strings.DOT + id;
        String value = this.resource.get(key);
        if (value == null) {
            // The empty list makes numeric placeholders fall back to bundle keys, and a missing
            // key yields fallback text, which is cached too.
            value = Resource.getString(this.RESOURCE_BUNDLE, c, id, new ArrayList<String>());
            this.resource.put(key, value);
        }
        return value;
    }

    public String getString(final String key) {
        String value = this.resource.get(key);
        if (value == null) {
            value = Resource.getString(this.RESOURCE_BUNDLE, key);
            this.resource.put(key, value);
        }
        return value;
    }
}
