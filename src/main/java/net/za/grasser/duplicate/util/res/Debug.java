/*
 * Looks up strings, used for instance as exception messages, in the res.debug bundle. The bundle
 * is picked once, at class load, from the configured language and country, with the default
 * locale's values passed as defaults. Each getString hands that bundle to Resource, which keys
 * entries by class simple name and id.
 */
package net.za.grasser.duplicate.util.res;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.za.grasser.duplicate.Configure;

public class Debug {
    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "language";
    private static final ResourceBundle RESOURCE_BUNDLE;
    static {
        Configure.load();
        final Locale loc = Locale.getDefault();
        final String lang = Configure.getProperty(LANGUAGE, loc.getLanguage(), Debug.class.getName());
        final String cntry = Configure.getProperty(COUNTRY, loc.getCountry(), Debug.class.getName());
        RESOURCE_BUNDLE = ResourceBundle.getBundle("res.debug", new Locale(lang, cntry));
    }
    private Debug() {
        super();
    }

    public static String getString(final Class<?> c, final int id) {
        return Resource.getString(RESOURCE_BUNDLE, c, id);
    }

    /**
     * This overload also fills {n} placeholders, where n indexes the replace list.
     */
    public static String getString(final Class<?> c, final int id, final List<? extends Object> replace) {
        return Resource.getString(RESOURCE_BUNDLE, c, id, replace);
    }

    public static String getString(final Class<?> c, final String id) {
        return Resource.getString(RESOURCE_BUNDLE, c, id);
    }
}
