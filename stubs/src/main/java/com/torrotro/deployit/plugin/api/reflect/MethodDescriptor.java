/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.Map;

public class MethodDescriptor {
    private final String name;
    private final String description;
    private final Type parameterObjectType;
    private final Map<String, String> attributes;

    public MethodDescriptor(String name, String description, Type parameterObjectType, Map<String, String> attributes) {
        this.name = name;
        this.description = description;
        this.parameterObjectType = parameterObjectType;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Type getParameterObjectType() {
        return parameterObjectType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
