/*
 * Keeps a tag, its attributes in insertion order and a content list, and prints through a
 * PrintWriter it shares with its HtmlWriter. Output is either one complete string or separate
 * opening and closing tags, with other output written between them. Builder methods return the
 * element itself so that calls chain.
 */
package com.torrotro.deployit.documentation.html;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTML element with attributes and content; content objects are rendered with toString, so
 * nested elements and plain text mix.
 */
public class Element {
    private final PrintWriter writer;
    private final String tag;
    /**
     * Setting an attribute name a second time replaces its value but keeps its first position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Object> content = new ArrayList<Object>();

    /**
     * Package-private, so elements come from HtmlWriter, which supplies the shared writer.
     */
    Element(PrintWriter writer, String tag, Object... content) {
        this.writer = writer;
        this.tag = tag;
        add(content);
    }

    public Element add(Object... items) {
        for (Object item : items) {
            content.add(item);
        }
        return this;
    }

    public Element attribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public Element cssClass(String css) {
        return attribute("class", css);
    }

    public void write() {
        // println calls toString, so the element, all nested content and the closing tag go out as
        // one line.
        writer.println(this);
    }

    public void writeOpen() {
        // Only the tag and attributes are printed here; the content list is not written by
        // writeOpen or writeClose.
        writer.println(open());
    }

    public void writeClose() {
        writer.println("</" + tag + ">");
    }

    private String open() {
        StringBuilder builder = new StringBuilder("<").append(tag);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Attribute values are inserted as given between double quotes, with no escaping.
            builder.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        return builder.append('>').toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(open());
        for (Object item : content) {
            // Each item is appended through its toString, so nested elements render recursively
            // and a null item prints "null".
            builder.append(item);
        }
        return builder.append("</").append(tag).append('>').toString();
    }
}
