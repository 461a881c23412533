/*
 * Wraps a WordPress text field that comes in raw and rendered variants.
 */
package com.symeria.wp_api_v2_client_android.model;

/**
 * A WordPress text field: {"raw": ..., "rendered": ...}. Raw comes only with context=edit.
 */
public class WPGeneric {

    private String raw;
    private String rendered;

    public WPGeneric withRaw(String raw) {
        this.raw = raw;
        return this;
    }

    public WPGeneric withRendered(String rendered) {
        this.rendered = rendered;
        return this;
    }

    public String getRaw() {
        return raw;
    }

    public String getRendered() {
        return rendered;
    }

    /**
     * The raw text, else the rendered one.
     */
    @Override
    public String toString() {
        // Example: with raw null and rendered "<p>Hi</p>" this returns "<p>Hi</p>"; with both null
        // it returns null.
        return raw != null ? raw : rendered;
    }
}
