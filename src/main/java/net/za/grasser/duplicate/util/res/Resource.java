/*
 * Turns resource-bundle keys into text and expands brace placeholders in the result. A lookup by
 * class and id falls back to a MESSAGE_ field on that class, and then to a marked string. replace
 * splits text into plain parts and brace groups with breakString. replaceGroup turns each group
 * into a list item, another bundle entry, a nested expansion or, through replaceIf and evaluate, a
 * conditional choice. Expansion failures come back as text wrapped in Strings.EXCLAMATION.
 */
package net.za.grasser.duplicate.util.res;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import net.za.grasser.duplicate.util.Strings;

import org.apache.log4j.Logger;

public class Resource {

    /**
     * Prefix of the public static String field read as fallback text, so id 1 looks for MESSAGE_1.
     */
    private static final String MESSAGE = "MESSAGE_";
    private static final Logger log = Logger.getLogger(Resource.class);

    /**
     * Splits input into top-level text and separator-delimited groups, tracking nesting depth so
     * that a whole nested group stays one element. With braces, a{0}b gives [a, {0}, b] and {x{1}}
     * gives a single element; with ? and :, c?x:y gives [c, ?x:, y]. Null or empty input gives an
     * empty list.
     */
    private static List<String> breakString(final String input, final char leftSep, final char rightSep) {
        final List<String> ret = new ArrayList<String>();
        // check must not be null and must not be empty
        if ((input != null) && (!input.equals(""))) {
            final StringTokenizer st = new StringTokenizer(input, String.valueOf(leftSep) + String.valueOf(rightSep), true);
            int count = 0;
            final StringBuffer temp = new StringBuffer();
            while (st.hasMoreTokens()) {
                final String next = st.nextToken();
                if (next.equals(String.valueOf(leftSep))) {
                    count++;
                    temp.append(leftSep);
                } else if (next.equals(String.valueOf(rightSep))) {
                    count--;
                    temp.append(rightSep);
                    // Back at depth zero the group ends; a stray right separator is emitted on its
                    // own and depth is reset to zero.
                    if (count <= 0) {
                        ret.add(temp.toString());
                        temp.setLength(0);
                        count = 0;
                    }
                } else {
                    if (count <= 0) {
                        ret.add(next);
                    } else {
                        temp.append(next);
                    }
                }
            }
            // An unclosed group at the end is kept, without a closing separator.
            if (temp.length() > 0) {
                ret.add(temp.toString());
            }
        }
        return ret;
    }

    private static boolean evaluate(final String pExpr) {
        int o = -1;
        String op = "==";
        // Two-character operators are tried first so that >= is not split at >; a match at
        // position 0 does not count.
        if (pExpr.indexOf(">=") > 0) {
            o = pExpr.indexOf(">=");
            op = ">=";
        } else if (pExpr.indexOf("<=") > 0) {
            o = pExpr.indexOf("<=");
            op = "<=";
        } else if (pExpr.indexOf("==") > 0) {
            o = pExpr.indexOf("==");
            op = "==";
        } else if (pExpr.indexOf("!=") > 0) {
            o = pExpr.indexOf("!=");
            op = "!=";
        } else if (pExpr.indexOf('<') > 0) {
            o = pExpr.indexOf('<');
            op = Strings.LT;
        } else if (pExpr.indexOf('>') > 0) {
            o = pExpr.indexOf('>');
            op = Strings.GT;
        } else if (pExpr.indexOf('=') > 0) {
            o = pExpr.indexOf('=');
            op = Strings.EQ;
        } else {
            // With no operator, the whole text is the condition and is true only for a
            // case-insensitive true.
            o = pExpr.length();
            op = "";
        }
        if (o >= 0) {
            if (op.equals("")) {
                return pExpr.equalsIgnoreCase("true");
            }
            Comparable lhs;
            Comparable rhs;
            // Both sides must parse to compare as Integer, else as Double, else as strings; so
            // 10>=9 is true, though as text 10 sorts before 9.
            try {
                lhs = new Integer(pExpr.substring(0, o));
                rhs = new Integer(pExpr.substring(o + op.length()));
            } catch (final NumberFormatException nfe) {
                try {
                    lhs = new Double(pExpr.substring(0, o));
                    rhs = new Double(pExpr.substring(o + op.length()));
                } catch (final NumberFormatException n1) {
                    lhs = pExpr.substring(0, o);
                    rhs = pExpr.substring(o + op.length());
                }
            }
            if (op.equals(">=")) {
                return lhs.compareTo(rhs) >= 0;
            } else if (op.equals("<=")) {
                return lhs.compareTo(rhs) <= 0;
            } else if (op.equals(Strings.LT)) {
                return lhs.compareTo(rhs) < 0;
            } else if (op.equals(Strings.GT)) {
                return lhs.compareTo(rhs) > 0;
            } else if (op.equals("==") || op.equals(Strings.EQ)) {
                return lhs.compareTo(rhs) == 0;
            } else if (op.equals("!=")) {
                return lhs.compareTo(rhs) != 0;
            }
        }
        return false;
    }

    public static String getString(final ResourceBundle pBundle, final Class<?> c, final int id) {
        return getString(pBundle, c, String.valueOf(id));
    }

    public static String getString(final ResourceBundle pBundle, final Class<?> c, final int id, final List<? extends Object> replace) {
        final String s = getString(pBundle, c, String.valueOf(id));
        return replace(pBundle, s, replace);
    }

    /**
     * Reads the public static field MESSAGE_ plus id on c; any failure returns the class simple
     * name and id wrapped in Strings.EXCLAMATION.
     */
    private static String getMessage(final Class<?> c, final String id) {
        try {
            final Field f = c.getField(MESSAGE + id);
            return (String) f.get(null);
        } catch (final Exception t) {
            return Strings.EXCLAMATION + c.getSimpleName() + Strings.DOT + id + Strings.EXCLAMATION;
        }
    }

    /**
     * A null bundle or a missing key falls back to getMessage, so MissingResourceException is not
     * passed on from here.
     */
    public static String getString(final ResourceBundle pBundle, final Class<?> c, final String id) {
        if (pBundle == null) {
            return getMessage(c, id);
        }
        try {
            return getString(pBundle, c.getSimpleName() + Strings.DOT + id);
        } catch (final MissingResourceException e) {
            return getMessage(c, id);
        }
    }

    /**
     * Unlike the class-based overloads, a key missing from a non-null bundle throws
     * MissingResourceException.
     */
    static String getString(final ResourceBundle pBundle, final String key) throws MissingResourceException {
        if (pBundle == null) {
            return Strings.EXCLAMATION + key + Strings.EXCLAMATION;
        }
        return pBundle.getString(key);
    }

    /**
     * Expands each top-level brace group and keeps the text between groups; with replace [a.txt,
     * 42], File {0} has {1} bytes becomes File a.txt has 42 bytes.
     */
    private static String replace(final ResourceBundle pBundle, final String pVal, final List<? extends Object> replace) {
        try {
            final StringBuffer val = new StringBuffer();
            for (String s : breakString(pVal, '{', '}')) {
                if (s.indexOf('{') >= 0) {
                    s = replaceGroup(pBundle, s, replace);
                }
                val.append(s);
            }
            return val.toString();
        } catch (final Exception t) {
            Resource.log.error(pVal, t);
            return Strings.EXCLAMATION + pVal + Strings.EXCLAMATION;
        }
    }

    /**
     * Strips the outer braces, then reads the rest in one of three ways. It is a condition when a
     * ? after position 0 has a : after it. It is nested groups to expand when braces remain.
     * Otherwise it is a list index or a bundle key.
     */
    private static String replaceGroup(final ResourceBundle pBundle, final String pInput, final List<? extends Object> pReplace) {
        String in = pInput.substring(1);
        if (in.charAt(in.length() - 1) == '}') {
            in = in.substring(0, in.length() - 1);
        }
        if ((in.indexOf('?') > 0) && (in.indexOf(':', in.indexOf('?')) > 0)) {
            in = replaceIf(pBundle, in, pReplace);
        } else if ((in.indexOf('{') >= 0) && (in.indexOf('}') >= 0)) {
            final StringBuffer sb = new StringBuffer();
            for (String s : breakString(in, '{', '}')) {
                if (s.indexOf('{') >= 0) {
                    s = replace(pBundle, s, pReplace);
                }
                sb.append(s);
            }
            in = sb.toString();
        } else {
            // Any failure here, such as non-numeric text, an index out of range or a null list,
            // makes the text a bundle key instead, so {Other.1} inserts that entry.
            try {
                final Object r = pReplace.get(Integer.parseInt(in));
                if (r == null) {

                    in = Strings.EXCLAMATION + "null" + Strings.EXCLAMATION;
                } else {

                    in = r.toString();
                }
            } catch (final Exception nfe) {
                try {
                    in = getString(pBundle, in);
                } catch (final MissingResourceException e) {
                    // Text holding braces, ? or : comes back unmarked when no key matches.
                    if ((in.indexOf('{') < 0) && (in.indexOf('}') < 0) && (in.indexOf('?') < 0)
                            && (in.indexOf(':') < 0)) {
                        in = Strings.EXCLAMATION + in + Strings.EXCLAMATION;
                    }
                }
            }
        }
        return in;
    }

    /**
     * Splits on ? and :, expands and evaluates the condition, then expands the chosen branch. For
     * input {0}>=2?items:item with [3], the parts are [{0}>=2, ?items:, item]; 3>=2 holds, so the
     * result is items.
     */
    private static String replaceIf(final ResourceBundle pBundle, final String input, final List<? extends Object> replace) {
        final List<String> l = breakString(input, '?', ':');
        String expr = replace(pBundle, l.get(0), replace);
        // A leading '?' means the condition was empty; one that expands to nothing is false.
        if (expr.startsWith("?")) {
            // the elements are not in the expected place
            return Strings.EXCLAMATION + input + Strings.EXCLAMATION;
        }
        if (evaluate(expr)) {
            String s = l.get(1);
            if ((s.length() > 0) && (s.charAt(0) == '?')) {
                s = s.substring(1);
            }
            if ((s.length() > 0) && (s.charAt(s.length() - 1) == ':')) {
                s = s.substring(0, s.length() - 1);
            }
            return replace(pBundle, s, replace);
        } else if (l.size() > 2) {
            final StringBuffer sb = new StringBuffer();
            for (int j = 2; j < l.size(); j++) {
                sb.append(l.get(j));
            }
            return replace(pBundle, sb.toString(), replace);
        } else {
            return "";
        }
    }

    private Resource() {
        super();
    }

}
