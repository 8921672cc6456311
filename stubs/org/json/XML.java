// Stand-in for json.org's org.json.XML, which Android's built-in org.json lacks (the served org.json:json
// artifact can't load beside it: its XML class needs json.org's own JSONTokener and JSONArray.isEmpty).
// Only the two conversions HotelBookFragment calls: a JSONObject to XML text and XML text to a JSONObject.
package org.json;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XML {
    /** Each key becomes an element holding its value; an array repeats the element once per item. */
    public static String toString(Object object) throws JSONException {
        StringBuilder xml = new StringBuilder();
        JSONObject json = (JSONObject) object;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    element(xml, key, array.get(i));
                }
            } else {
                element(xml, key, value);
            }
        }
        return xml.toString();
    }

    private static void element(StringBuilder xml, String name, Object value) throws JSONException {
        xml.append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            xml.append(toString(value));
        } else {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    /** Elements and attributes become keys; a repeated element becomes an array; text-only elements become strings. */
    public static JSONObject toJSONObject(String text) throws JSONException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
            JSONObject json = new JSONObject();
            json.put(root.getTagName(), value(root));
            return json;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }

    private static Object value(Element element) throws JSONException {
        JSONObject json = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder content = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                json.accumulate(((Element) child).getTagName(), value((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                content.append(child.getNodeValue());
            }
        }
        String trimmed = content.toString().trim();
        if (json.length() == 0) {
            return trimmed;
        }
        if (!trimmed.isEmpty()) {
            json.put("content", trimmed);
        }
        return json;
    }
}
