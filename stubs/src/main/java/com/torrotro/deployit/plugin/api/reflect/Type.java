/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.reflect;

public final class Type {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /** "file.File" gives prefix "file" and name "File". */
    public static Type valueOf(String type) {
        int dot = type.lastIndexOf('.');
        return new Type(type.substring(0, dot), type.substring(dot + 1));
    }

    /** The udm interfaces are the types udm.&lt;SimpleName&gt;. */
    public static Type valueOf(Class<?> clazz) {
        return new Type("udm", clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
