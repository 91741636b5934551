package com.mitetix.admixer.common.util.xml.converter;

import android.util.Xml;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.util.xml.XmlNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Map;

/**
 * Turns an XML document into JSON: each element becomes a key of its parent, its attributes keys
 * of its own; an element with text alone becomes that text, an element with attributes or child
 * elements and text keeps the text under "content", and repeated siblings become an array.
 * toJson() is null when the document cannot be read.
 */
public class XmlToJson {

    private static final String CONTENT = "content";

    private final String xml;
    private JSONObject json;

    public XmlToJson(String xml) {
        this.xml = xml;
    }

    public XmlToJson build() {
        try {
            // The cast holds because parse() only returns a root with children, and toValue makes
            // a JSONObject for those.
            json = (JSONObject) toValue(parse());
        } catch (Exception e) {
            AdMixerLog.e("Invalid XML : " + e.getMessage());
            json = null;
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * Reads the document into a tree of XmlNode under a nameless root; attributes are stored as
     * child nodes that hold their value as content.
     */
    private XmlNode parse() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        XmlNode root = new XmlNode("", "");
        Deque<XmlNode> open = new ArrayDeque<>();
        // Moves in step with open: one buffer of gathered text per open element.
        Deque<StringBuilder> texts = new ArrayDeque<>();
        open.push(root);
        texts.push(new StringBuilder());

        // Whitespace between tags also arrives as TEXT and lands in the enclosing element's text.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String path = open.peek().getName() + "/" + parser.getName();
                XmlNode node = new XmlNode(path, parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    XmlNode attribute = new XmlNode(path + "/@" + parser.getAttributeName(i), parser.getAttributeName(i));
                    attribute.setContent(parser.getAttributeValue(i));
                    node.addChild(attribute);
                }
                open.peek().addChild(node);
                open.push(node);
                texts.push(new StringBuilder());
            } else if (event == XmlPullParser.TEXT) {
                // Appends, so text split by child elements is joined. For example, <a>x<b/>y</a>
                // gives a the text "xy".
                texts.peek().append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                // Content is set when the element closes, so it covers all text between its tags.
                open.pop().setContent(texts.pop().toString());
            }
        }
        // A document with no element ends here, and build() turns that into a null toJson().
        if (!root.hasChildren()) {
            throw new IllegalArgumentException("no element");
        }
        return root;
    }

    private static Object toValue(XmlNode node) throws JSONException {
        if (!node.hasChildren()) {
            // A leaf without content becomes "".
            return node.getContent() == null ? "" : node.getContent();
        }
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ArrayList<XmlNode>> group : node.groupChildrenByTag().entrySet()) {
            ArrayList<XmlNode> children = group.getValue();
            // One child keeps its plain value; two or more with the same tag become an array in
            // document order. A key's JSON type therefore depends on how many siblings share it.
            if (children.size() == 1) {
                object.put(group.getKey(), toValue(children.get(0)));
            } else {
                JSONArray array = new JSONArray();
                for (XmlNode child : children) {
                    array.put(toValue(child));
                }
                object.put(group.getKey(), array);
            }
        }
        if (node.getContent() != null) {
            object.put(CONTENT, node.getContent());
        }
        return object;
    }
}
