package de.melvinia.connector.core;

public class XMLHelper {

    /**
     * Turns escaped tags in a parameter's text back into tags: "&lt;attr&gt;" gives "<attr>".
     */
    public static String transformTags(String text) {

        // Only these two entities are turned back; "&amp;" and others are left as they are.
        return text.replace("&lt;", "<").replace("&gt;", ">");

    }
}
