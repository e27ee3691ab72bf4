// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One rule a line, "propertyname=regular expression"; an object matches where any rule's
 * expression matches the whole value of its property.
 */
public class RuleEngine {

    private final List<Map.Entry<String, Pattern>> rules = new ArrayList<>();

    // what matches gives where there are no rules
    private final boolean whitelist;

    private String lastDebugString = null;

    public RuleEngine(String rules, boolean whitelist) {

        this.whitelist = whitelist;

        if (rules != null) {
            for (String line : rules.split("\\R")) {
                if (!line.isBlank()) {
                    int separator = line.indexOf('=');
                    this.rules.add(Map.entry(line.substring(0, separator).trim(), Pattern.compile(line.substring(separator + 1).trim())));
                }
            }
        }

    }

    public boolean matches(RuleEvaluable object) {
        return matches(object, false);
    }

    public boolean matches(RuleEvaluable object, boolean debug) {

        if (rules.isEmpty()) {
            return whitelist;
        }

        for (Map.Entry<String, Pattern> rule : rules) {
            String value = object.getProperty(rule.getKey());
            if (value != null && rule.getValue().matcher(value).matches()) {
                if (debug) {
                    lastDebugString = "rule matched: " + rule.getKey() + "=" + rule.getValue().pattern() + " (value: " + value + ")";
                }
                return true;
            }
        }

        if (debug) {
            lastDebugString = "no rule matched";
        }
        return false;

    }

    public String getLastDebugString() {
        return lastDebugString;
    }
}
