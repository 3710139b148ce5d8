/*
 * Looks up message strings in the res.messages bundle. The bundle is picked once, at class load,
 * from the configured language and country, with the default locale's values passed as defaults.
 * Each getString hands that bundle to Resource, which keys entries by the class's simple name and
 * the id.
 */
package net.za.grasser.duplicate.util.res;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.za.grasser.duplicate.Configure;

public class Messages {
    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "language";
    private static final ResourceBundle RESOURCE_BUNDLE;
    static {
        Configure.load();
        final Locale loc = Locale.getDefault();
        final String lang = Configure.getProperty(LANGUAGE, loc.getLanguage(), Messages.class.getName());
        final String cntry = Configure.getProperty(COUNTRY, loc.getCountry(), Messages.class.getName());
        // The bundle is fixed for the life of the class, so later changes to the language or
        // country properties do not switch bundles.
        RESOURCE_BUNDLE = ResourceBundle.getBundle("res.messages", new Locale(lang, cntry));
    }
    private Messages() {
        super();
    }

    public static String getString(final Class<?> c, final int id) {
        return Resource.getString(RESOURCE_BUNDLE, c, id);
    }

    public static String getString(final Class<?> c, final int id, final List<? extends Object> replace) {
        return Resource.getString(RESOURCE_BUNDLE, c, id, replace);
    }

    public static String getString(final Class<?> c, final String id) {
        return Resource.getString(RESOURCE_BUNDLE, c, id);
    }
}
