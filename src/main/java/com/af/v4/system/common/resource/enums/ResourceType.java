package com.af.v4.system.common.resource.enums;

/**
 * Resource types; the value is an entry's XML tag in the resource files.
 */
public enum ResourceType {
    /**
     * This value is also reported as resType in a resource's JSON params, e.g. "report".
     */
    REPORT("report");

    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
