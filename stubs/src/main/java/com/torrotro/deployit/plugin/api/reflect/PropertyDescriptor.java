/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.List;
import java.util.Set;

public class PropertyDescriptor {
    private final String name;
    private final PropertyKind kind;
    private final String description;
    private final String defaultValue;
    private final Type referencedType;
    private final List<String> enumValues;
    private final Set<String> flags;

    /** flags: any of required, hidden, asContainment, inspectionProperty, requiredForInspection. */
    public PropertyDescriptor(String name, PropertyKind kind, String description, String defaultValue, Type referencedType,
                              List<String> enumValues, Set<String> flags) {
        this.name = name;
        this.kind = kind;
        this.description = description;
        this.defaultValue = defaultValue;
        this.referencedType = referencedType;
        this.enumValues = enumValues;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public boolean isRequired() {
        return flags.contains("required");
    }

    public boolean isHidden() {
        return flags.contains("hidden");
    }

    public boolean isAsContainment() {
        return flags.contains("asContainment");
    }

    public boolean isInspectionProperty() {
        return flags.contains("inspectionProperty");
    }

    public boolean isRequiredForInspection() {
        return flags.contains("requiredForInspection");
    }
}
