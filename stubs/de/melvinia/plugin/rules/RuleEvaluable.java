// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.rules;

/**
 * What a connector's objects implement so that rules can be tested against them.
 */
public interface RuleEvaluable {

    /**
     * Returns null where the object has no such property.
     */
    String getProperty(String propertyname);

}
