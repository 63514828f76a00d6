/*
 * Stand-in for the SwiftPass pay SDK (com.switfpass.pay, no registry serves it): writes
 * a flat map as <xml><key>value</key>...</xml> and reads such a document back into a map
 * (null when it is no such XML). This utility does the real work.
 */
package com.switfpass.pay.utils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    private XmlUtils() {
    }

    public static String toXml(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        builder.append("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append('<').append(entry.getKey()).append('>');
            builder.append(escape(entry.getValue()));
            builder.append("</").append(entry.getKey()).append('>');
        }
        builder.append("</xml>");
        return builder.toString();
    }

    public static Map<String, String> parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Map<String, String> map = new HashMap<>();
            NodeList nodes = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
