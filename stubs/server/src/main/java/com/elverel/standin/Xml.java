/*
 * Stand-in for the content server that tabcmd talks to: builds the XML documents it answers with.
 */
package com.elverel.standin;

final class Xml {
    private Xml() {
    }

    /** An element holding the given children, which are elements made here, or text. */
    static String el(String name, String... children) {
        StringBuilder builder = new StringBuilder("<").append(name).append('>');
        for (String child : children) {
            builder.append(child.startsWith("<") ? child : escape(child));
        }
        return builder.append("</").append(name).append('>').toString();
    }

    /** An empty element with attributes given as name, value, name, value... */
    static String attrs(String name, String... attributes) {
        StringBuilder builder = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            builder.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        return builder.append("/>").toString();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
