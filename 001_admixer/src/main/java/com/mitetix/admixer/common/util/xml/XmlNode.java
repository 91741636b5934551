/*
 * A tree node that holds a name, a tag, optional text content and an ordered list of child nodes.
 * Children are appended with addChild and can be regrouped by tag with groupChildrenByTag.
 * setContent ignores null text and text made only of spaces and newlines, so content stays null
 * until text with some other character arrives.
 */
package com.mitetix.admixer.common.util.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlNode {

    /**
     * Children keep the order in which addChild added them, and that order carries into each list
     * built by groupChildrenByTag.
     */
    private final ArrayList<XmlNode> children = new ArrayList<>();
    private final String name;
    private final String tag;
    private String content;

    public XmlNode(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public void addChild(XmlNode node) {
        children.add(node);
    }

    /**
     * A later call with null or blank text leaves any earlier content in place rather than
     * clearing it. A tab counts as content here, so "\t" is kept while " \n " is not.
     */
    public void setContent(String content) {
        if (content != null) {
            // Content is only kept when it holds something besides spaces and newlines
            boolean hasNonWhiteSpaceContent = false;
            for (int i = 0, len = content.length(); i < len; ++i) {
                char c = content.charAt(i);
                if (c != ' ' && c != '\n') {  // only spaces and newlines count as white space here
                    hasNonWhiteSpaceContent = true;
                    break;
                }
            }
            if (hasNonWhiteSpaceContent)
                this.content = content;
        }
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * A fresh map is built on each call. For children tagged a, b, a the result is {a: [first,
     * third], b: [second]}. A child with a null tag is filed under the null key, which HashMap
     * allows.
     */
    public HashMap<String, ArrayList<XmlNode>> groupChildrenByTag() {
        HashMap<String, ArrayList<XmlNode>> childrenByTag = new HashMap<>();
        // one list of child nodes per tag name
        for (XmlNode node : children) {
            String tag = node.getTag();
            ArrayList<XmlNode> list = childrenByTag.get(tag);
            if (list == null) {
                list = new ArrayList<>();
                childrenByTag.put(tag, list);
            }
            list.add(node);
        }
        return childrenByTag;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Tag: " + tag + ", " + children.size() + " children, Content: " + content;
    }
}
