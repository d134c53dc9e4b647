/*
 * Keeps a process-wide flat map of config values read from one XML document. LoadXML parses the
 * stream, empties the map and walks the tree through readElement; the getters look keys up
 * afterwards. A missing key reads as "" and as false, and only "1" or exactly "true" count as
 * true, so "TRUE" is false.
 */
package com.bralevo.xmlParser;

import com.bralevo.PokerLog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * JavaXMLParser class
 * the application config: each key is the dotted path of element names below the root,
 * "facebook.android.applicationid" is the text of &lt;facebook&gt;&lt;android&gt;&lt;applicationid&gt;
 */
public class JavaXMLParser
{
    private static final String TAG = "JavaXMLParser";

    private static JavaXMLParser instance_;

    private final Map<String, String> m_values = new HashMap<String, String>();

    public static synchronized JavaXMLParser getInstance()
    {
        if (instance_ == null)
            instance_ = new JavaXMLParser();
        return instance_;
    }

    /**
     * LoadXML method
     * replaces the config with the given XML
     *
     * @param input XML document
     */
    public void LoadXML(InputStream input) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        // The map is cleared only after parsing succeeds, so an exception from parse leaves the
        // previous config in place.
        m_values.clear();
        readElement(root, "");
        PokerLog.i(TAG, "LoadXML() keys: " + m_values.size());
    }

    private void readElement(Element element, String prefix)
    {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child instanceof Element)
            {
                String key = prefix + child.getNodeName();
                // Every element gets a key, parents included, and the value is all of its
                // descendant text, trimmed. Among siblings with the same name the last one wins:
                // two <url> elements under the root leave only the second one's text in "url".
                m_values.put(key, child.getTextContent().trim());
                readElement((Element)child, key + ".");
            }
        }
    }

    public String GetXMLValueAsString(String key)
    {
        String value = m_values.get(key);
        return value == null ? "" : value;
    }

    public boolean GetXMLValueAsBool(String key)
    {
        String value = GetXMLValueAsString(key);
        return value.equals("1") || value.equals("true");
    }
}
