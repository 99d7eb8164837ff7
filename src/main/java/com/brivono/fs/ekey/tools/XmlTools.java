package com.brivono.fs.ekey.tools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class XmlTools
{
    /**
     * Creates a node of a given name and namespace.
     * Used for creating elements without any text values... <x>...</x>
     */
    public static final Element createElement(String namespace, String nodeName)
    {
        Element e = new Element();
        e.setName(nodeName);

        // A null namespace becomes "", so the element never carries a null namespace.
        if (namespace == null)
        {
            namespace = "";
        }
        e.setNamespace(namespace);

        return e;
    }


    /**
     * Creates a node of a given name and namespace and sets its text.
     */
    public static final Element createTextElement(String namespace, String nodeName, String text)
    {
        // Null text becomes "", so a text child is always added, even an empty one.
        String validText = stripInvalidXmlChars(text);

        Element node = createElement(namespace, nodeName);
        node.addChild(Node.TEXT, validText);

        return node;
    }


    /**
     * Equivalent of createTextElement() but the new node is appended to the parent node.
     */
    public static final void appendTextElement(Element parentNode, String nodeName, String text)
    {
        // The new child takes the parent's namespace.
        parentNode.addChild(Node.ELEMENT, createTextElement(parentNode.getNamespace(), nodeName, text));
    }


    /**
     * Retrieves the string value of an XML Element node.
     */
    public static final String getText(Element node)
    {
        String tmp = "";

        if (node != null)
        {
            if (node.getChildCount() > 0)
            {
                // Only the first child is read, cast to String. If that child is not text, this
                // throws ClassCastException. An element with no children gives "".
                tmp = (String)node.getChild(0);
            }
        }

        return tmp;
    }


    /**
     *  @return the text without 0x1A characters, or "" for null or empty text
     */
    public static final String stripInvalidXmlChars(String source)
    {
        String result = "";

        if ((source != null) && (source.length() != 0))
        {
            StringBuffer dest = new StringBuffer();
            for (int i = 0; i < source.length(); i++)
            {
                char current = source.charAt(i);
                // Only 0x1A is removed. Other control characters pass through unchanged.
                if (current != 0x1A)
                {
                    dest.append(current);
                }
            }

            result = dest.toString();
        }

        return result;
    }
}
