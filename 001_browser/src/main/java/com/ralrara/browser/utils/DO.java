/*
 * Tree node for parsed XML: each node keeps its element name, its text, an attribute map and a
 * list of child nodes. The map and the list are created on first add, so "absent" means null
 * rather than empty. getPathData walks slash-separated paths with a # attribute suffix,
 * getElementById searches the subtree depth-first, and toString prints the subtree back as
 * indented XML. Setting android:id through put also fills _id, which the id search relies on.
 */
package com.ralrara.browser.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * Element-Attribute-Data Tree
 * 
 * <element attr="...">element text if any</element>
 * This class reflects the "element" tag in the above tag
 */

public class DO implements Serializable {

    private static final long serialVersionUID = -8924651639620593809L;

    // path string from root and attribute or element name
    public static final String SEP = "/";
    public static final String ATT = "#";
    public static final String ID = "android:id";

    public String _name; // element name without path
    public String _id; // from "android:id" attribute
    public ArrayList<DO> _elements;
    public Map<String, String> _attrs;
    public String _txt;

    public DO(String n) {
        _name = n;
    }

    /**
     * Example: for "/a/b#x" the leading slash is stripped, the first child named a is found, and
     * "b#x" is resolved there, giving attribute x of its first child named b. "c" gives that
     * child's text, and "#x" gives this node's own attribute. Only the first child with a matching
     * name is followed, and any miss gives null.
     */
    public String getPathData(String path) {
        String s = null;
        if (path.startsWith(ATT)) {
            String att = path.substring(1);
            s = get(att);
        } else {
            if (path.startsWith(SEP)) {
                // Only one leading slash is removed per level, so "//a" looks for a child with an
                // empty name.
                path = path.substring(1);
            }
            int ix = path.indexOf(SEP);
            String elName;
            // A node without child elements finds nothing on a longer path either.
            if (ix != -1 && _elements != null) {
                elName = path.substring(0, ix);
                Iterator<DO> it = _elements.iterator();
                while (it.hasNext()) {
                    DO el = it.next();
                    if (el.getName().equals(elName)) {
                        return el.getPathData(path.substring(ix + 1));
                    }
                }
            } else {
                int i2 = path.indexOf(ATT);
                if (i2 != -1) {
                    elName = path.substring(0, i2);
                } else {
                    elName = path;
                }
                DO res = null;
                if (_elements != null) {
                    for (DO didElement : _elements) {
                        if (didElement.getName().equals(elName)) {
                            res = didElement;
                            break;
                        }
                    }
                    if (res != null) {
                        if (i2 == -1) {
                            s = res.getText();
                        } else {
                            String att = path.substring(i2 + 1);
                            s = res.get(att);
                        }
                    }
                }
            }
        }
        return s;
    }

    public String getName() {
        return _name;
    }

    public void setId(String id) {
        _id = id;
    }

    public void addElement(DO d) {
        if (_elements == null) {
            _elements = new ArrayList<DO>();
        }
        _elements.add(d);
    }

    public ArrayList<DO> getElements() {
        return _elements;
    }

    public boolean hasElements() {
        return _elements != null;
    }

    public int getElementCount() {
        return _elements != null ? _elements.size() : 0;
    }

    public DO getElementAt(int ix) {
        return _elements != null ? _elements.get(ix) : null;
    }

    /**
     * Returns null when the node has no children at all, but an empty list when it has children
     * and none match.
     */
    public ArrayList<DO> getElementsByName(String name) {
        ArrayList<DO> l = null;
        if (_elements != null) {
            l = new ArrayList<DO>();
            for (DO dao : _elements) {
                if (dao._name.equals(name)) {
                    l.add(dao);
                }
            }
        }
        return l;
    }

    public DO getElementByName(String name) {
        if (_elements != null) {
            for (DO dao : _elements) {
                if (dao._name.equals(name)) {
                    return dao;
                }
            }
        }
        return null;
    }

    /**
     * Checks this node before its children and returns the first match in document order.
     */
    public DO getElementById(String id) {
        DO res = null;
        if ((_id != null) && _id.equals(id)) {
            res = this;
        } else if (_elements != null) {
            for (DO dao : _elements) {
                res = dao.getElementById(id);
                if (res != null) {
                    break;
                }
            }
        }
        return res;
    }

    public boolean hasAttributes() {
        return _attrs != null;
    }

    public Map<String, String> getAttributes() {
        return _attrs;
    }

    public Set<String> getAttributeNames() {
        return (_attrs != null) ? _attrs.keySet() : null;
    }

    public String getId() {
        return _id;
    }

    public String get(String an) {
        return (_attrs != null) ? _attrs.get(an) : null;
    }

    /**
     * A missing attribute throws RuntimeException naming it; a present but non-numeric value
     * throws NumberFormatException from the parse.
     */
    public int getInt(String an) {
        String s = get(an);
        if (s != null) {
            return Integer.parseInt(s);
        }
        throw new RuntimeException("unknown attribute: " + an);
    }

    public float getFloat(String an) {
        String s = get(an);
        if (s != null) {
            return Float.parseFloat(s);
        }
        throw new RuntimeException("unknown attribute: " + an);
    }

    /**
     * Putting android:id here keeps _id in step with the map; setId alone changes _id but leaves
     * the attribute map untouched.
     */
    public void put(String an, String val) {
        if (_attrs == null) {
            _attrs = new HashMap<String, String>();
        }
        _attrs.put(an, val);
        if (an.equals(ID)) {
            _id = val;
        }
    }

    public void setText(String s) {
        _txt = s;
    }

    public String getText() {
        return _txt;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder(), "").toString();
    }

    /**
     * seg is the indent and grows by two spaces per level. A node with neither children nor text
     * is closed with "/>", and each attribute is followed by a space.
     */
    private StringBuilder toString(StringBuilder sb, String seg) {
        sb.append(seg).append("<").append(_name);
        if (hasAttributes()) {
            Set<String> attrNames = _attrs.keySet();
            for (String an : attrNames) {
                sb.append(" ").append(an).append("=\"").append(_attrs.get(an)).append("\" ");
            }
        }
        if (hasElements() || _txt != null) {
            sb.append(">\n");
            if (hasElements()) {
                for (DO dao : _elements) {
                    dao.toString(sb, seg + "  ");
                }
            }
            if (_txt != null) {
                sb.append(seg).append("  ").append(_txt).append("\n");
            }
            sb.append(seg).append("</").append(_name).append(">\n");
        } else {
            sb.append("/>\n");
        }
        return sb;
    }
}
