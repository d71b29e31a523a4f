/*
 * Creates Element objects that all print through one shared PrintWriter. Creating an element
 * writes nothing: the caller either writes it whole or calls writeOpen and writeClose around other
 * output. Most methods only fix the tag name, some also set preset attributes, and row and
 * rowHeader wrap each value in its own cell.
 */
package com.torrotro.deployit.documentation.html;

import java.io.PrintWriter;

/**
 * Small HTML builder: each method makes an element bound to the writer, which the caller writes
 * whole or as open and close tags.
 */
public class HtmlWriter {
    private final PrintWriter writer;

    public HtmlWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public Element element(String tag, Object... content) {
        return new Element(writer, tag, content);
    }

    /**
     * There is no content parameter, so this element is filled with add or used through writeOpen
     * and writeClose.
     */
    public Element html() {
        return element("html");
    }

    public Element head(Object... content) {
        return element("head", content);
    }

    public Element title(String title) {
        return element("title", title);
    }

    public Element linkCss(String href) {
        // With no content, write prints an explicit closing tag: <link rel="stylesheet"
        // type="text/css" href="x"></link>.
        return element("link").attribute("rel", "stylesheet").attribute("type", "text/css").attribute("href", href);
    }

    public Element body() {
        return element("body");
    }

    public Element div(Object... content) {
        return element("div", content);
    }

    public Element span(Object... content) {
        return element("span", content);
    }

    public Element p(Object... content) {
        return element("p", content);
    }

    public Element h2(Object content) {
        return element("h2", content);
    }

    public Element h3(Object content) {
        return element("h3", content);
    }

    public Element h4(Object content) {
        return element("h4", content);
    }

    public Element hr() {
        return element("hr");
    }

    public Element anchor(String name) {
        // An a element with only a name attribute; link("#x", text) points to anchor("x").
        return element("a").attribute("name", name);
    }

    public Element link(String href, Object content) {
        return element("a", content).attribute("href", href);
    }

    public Element table() {
        return element("table");
    }

    public Element tr(Object... cells) {
        return element("tr", cells);
    }

    public Element th(Object content) {
        return element("th", content);
    }

    public Element td(Object... content) {
        return element("td", content);
    }

    /** A row of td cells. */
    public Element row(Object... cells) {
        // tr() starts an empty row and each value becomes its own td, so row("a", 1) prints
        // <tr><td>a</td><td>1</td></tr>.
        Element row = tr();
        for (Object cell : cells) {
            row.add(td(cell));
        }
        return row;
    }

    /** A row of th cells. */
    public Element rowHeader(Object... cells) {
        Element row = tr();
        for (Object cell : cells) {
            row.add(th(cell));
        }
        return row;
    }
}
