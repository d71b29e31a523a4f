/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.List;

public class Descriptor {
    private final Type type;
    String description;
    boolean virtual;
    final List<Type> superClasses = new ArrayList<Type>();
    final List<Type> interfaces = new ArrayList<Type>();
    final List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
    final List<MethodDescriptor> controlTasks = new ArrayList<MethodDescriptor>();

    public Descriptor(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public List<Type> getSuperClasses() {
        return superClasses;
    }

    public List<Type> getInterfaces() {
        return interfaces;
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    public List<MethodDescriptor> getControlTasks() {
        return controlTasks;
    }

    public boolean isAssignableTo(Class<?> clazz) {
        return interfaces.contains(Type.valueOf(clazz));
    }
}
