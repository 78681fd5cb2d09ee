/*
 * Strips script-bearing markup from text. basicClean first re-escapes the ampersand of the
 * entities &amp;, &lt; and &gt;, then runs loopClean repeatedly until the output stops changing or
 * 100 passes are done. Each loopClean pass applies the SINGLE_PATTERNS replacements once, in
 * insertion order, and then deletes MULTI_PATTERN matches until none remain.
 */
package com.melsatro.bo.webconnect.core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * XSS Utility.
 * 
 **/
public final class XSSUtil {
    /**
     * Ordered single-pass replacement patterns and their replacements.
     */
    private static final Map<Pattern, String> SINGLE_PATTERNS = new LinkedHashMap<Pattern, String>();
    /**
     * Finds any tags that embed script in them (e.g., applet, xml, blink, script, embed, object, iframe).
     */
    private static final Pattern MULTI_PATTERN = Pattern.compile(
            "</*(applet|xml|blink|script|embed|object|iframe|frame|frameset|ilayer|layer|bgsound|base)[^>]*>",
            Pattern.CASE_INSENSITIVE);
    
    static {
        // HTML Entity --
        SINGLE_PATTERNS.put(Pattern.compile("(&#*\\w+)[\\x00-\\x20]+;"), "$1;");
        // HTML Entity #? for IE
        SINGLE_PATTERNS.put(Pattern.compile("(&#x*)([0-9a-fA-F]+);*"), "$1$2;");
        // on tag
        SINGLE_PATTERNS.put(
            Pattern.compile("(<[^>]+[\\x00-\\x20\"'/])(on|xmlns)[^>]*>", Pattern.CASE_INSENSITIVE), "$1>");
        // js in link or img
        SINGLE_PATTERNS.put(
            Pattern.compile("[\\x00-\\x20/]*j[\\x00-\\x20]*a[\\x00-\\x20]*v[\\x00-\\x20]*a[\\x00-\\x20]*s"
                    + "[\\x00-\\x20]*c[\\x00-\\x20]*r[\\x00-\\x20]*i[\\x00-\\x20]*p[\\x00-\\x20]*t[\\x00-\\x20]*:",
                Pattern.CASE_INSENSITIVE), "nojavascript...");
        // vbscript
        SINGLE_PATTERNS.put(
            Pattern.compile("([a-z]*)[\\x00-\\x20/]*=[\\x00-\\x20/]*([`'\"]*)[\\x00-\\x20/]*v[\\x00-\\x20]*b"
                            + "[\\x00-\\x20]*s[\\x00-\\x20]*c[\\x00-\\x20]*r[\\x00-\\x20]*i[\\x00-\\x20]*p"
                            + "[\\x00-\\x20]*t[\\x00-\\x20]*:", Pattern.CASE_INSENSITIVE), "$1=$2novbscript...");
        // -moz-binding
        SINGLE_PATTERNS
                .put(Pattern
                     .compile("([a-z]*)[\\x00-\\x20/]*=[\\x00-\\x20/]*([`'\"]*)[\\x00-\\x20/]*-moz-binding[\\x00-\\x20]*:",
                              Pattern.CASE_INSENSITIVE),
                     "$1=$2nomozbinding...");
        
        // data
        SINGLE_PATTERNS.put(Pattern.compile("([a-z]*)[\\x00-\\x20/]*=[\\x00-\\x20/]*([`'\"]*)[\\x00-\\x20/]*data[\\x00-\\x20]*:",
                                                Pattern.CASE_INSENSITIVE),
                                "$1=$2nodata...");
        // expression
        SINGLE_PATTERNS.put(Pattern.compile("expression([\\x00-\\x20])*[(]", Pattern.CASE_INSENSITIVE), "(");
        
        // Remove namespaced elements
        SINGLE_PATTERNS.put(Pattern.compile("</*\\w+:\\w[^>]*>", Pattern.CASE_INSENSITIVE), "");
    }
    
    /**
     * Basic clean for XSS.
     */
    public static String basicClean(String input) {
        String cleaned = input;
        // When StringUtils.hasText rejects the input, an empty string is returned rather than the
        // input itself.
        if (!StringUtils.hasText(cleaned)) {
            return "";
        }
        
        // cleanup double-encoding chars sequence
        cleaned = cleaned.replace("&amp;", "&amp;amp;") // "&"
            .replace("&lt;", "&amp;lt;") // "<"
            .replace("&gt;", "&amp;gt;"); // ">"
        
        // Whole passes repeat because a later pattern can create a match for an earlier one:
        // "jav<x:y>ascript:" has its namespaced tag removed at the end of pass one, leaving
        // "javascript:", which pass two turns into "nojavascript...". The cap of 100 passes bounds
        // the work if the output keeps changing.
        String old = null;
        int times = 0;
        do {
            old = cleaned;
            cleaned = loopClean(cleaned);
            times++;
        } while (!old.equals(cleaned) && times < 100);
        return cleaned;
    }
    
    public static String loopClean(String input) {
        String cleaned = input;
        Iterator<Map.Entry<Pattern, String>> it = SINGLE_PATTERNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Pattern, String> entry = it.next();
            Pattern pattern = entry.getKey();
            String replacement = entry.getValue();
            // Each pattern sees the output of the previous one, so reordering the map entries
            // changes the result.
            cleaned = pattern.matcher(cleaned).replaceAll(replacement);
        }
        String old = null;
        // Deleting one tag can join the text around it into a new tag, e.g. "<scr<script>ipt>"
        // becomes "<script>" after one deletion and "" after the next, so this repeats until
        // nothing changes.
        do {
            old = cleaned;
            cleaned = MULTI_PATTERN.matcher(cleaned).replaceAll("");
        } while (!old.equals(cleaned));
        return cleaned;
    }
}
