/*
 * Holds one dictionary entry with two sources: a base source from the bundled list and a user
 * source, which is kept only when it differs from the base. getEffectiveSource prefers the user
 * source.
 */
package com.dorrorio;

class DictionaryEntry {
    String name;
    String explain;
    char shortcut;
    int shift;
    boolean enabled;

    /**
     * Shortcut 'Z' is the value that writeEntries leaves out, so an entry without a shortcut reads
     * back as 'Z'.
     */
    DictionaryEntry(String name) {
        this.name = name;
        this.explain = null;
        baseSource = null;
        userSource = null;
        this.shortcut = 'Z';
        this.shift = 0;
        this.enabled = true;
    }

    private String baseSource;
    private String userSource;

    String getUserSource() {
        return userSource;
    }

    void setBaseSource(String source) {
        baseSource = source;
    }

    String getEffectiveSource() {
        return (userSource != null && userSource.length() > 0) ? userSource : baseSource;
    }

    void setUserSource(String source) {
        // The comparison uses whatever base source is set at the time of the call, so the result
        // depends on call order.
        userSource = (baseSource != null && baseSource.equals(source)) ? null : source;
    }
}
