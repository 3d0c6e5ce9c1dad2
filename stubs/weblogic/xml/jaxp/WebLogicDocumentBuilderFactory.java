/*
 * Delegates to a JDK factory, passing features and attributes on but copying only namespace
 * awareness among builder flags.
 */
package weblogic.xml.jaxp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for WebLogic's parser factory: hands on to the JDK's DocumentBuilderFactory.
 */
public class WebLogicDocumentBuilderFactory extends DocumentBuilderFactory
{
    private DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    public DocumentBuilder newDocumentBuilder ()
        throws ParserConfigurationException
    {
        dbf.setNamespaceAware (isNamespaceAware());
        return dbf.newDocumentBuilder();
    }

    public void setAttribute (String name, Object value)
    {
        dbf.setAttribute (name, value);
    }

    public Object getAttribute (String name)
    {
        return dbf.getAttribute (name);
    }

    public void setFeature (String name, boolean value)
        throws ParserConfigurationException
    {
        dbf.setFeature (name, value);
    }

    public boolean getFeature (String name)
        throws ParserConfigurationException
    {
        return dbf.getFeature (name);
    }
}
