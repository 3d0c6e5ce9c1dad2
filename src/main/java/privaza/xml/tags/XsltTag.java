/*
 * Renders an XML document through an XSLT stylesheet into the page output. doStartTag resets
 * state, loads the XML from the xml attribute or the request path info, and loads any explicit
 * stylesheet. The body then runs nested XsltStylesheetTags that fill the default and per-media
 * slots. doEndTag parses the XML, collects xml-stylesheet PIs into the same slots, picks a
 * stylesheet and transforms. All content, including parser entities through resolveEntity, is
 * fetched with the WebLogic request's getContent.
 */
package privaza.xml.tags;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.xml.jaxp.WebLogicDocumentBuilderFactory;

/**
 * This class is the main class for the XsltTag and it's companion XsltStylesheetTag.
 * It is designed to do the following:<br>
 * <ul>
 * <li>Get the xml data either from the "xml" attribute or from the request path info</li>
 * <li>if no stylesheet is specified, then use a stylesheet defined by XsltStylesheetTag or
 * &lt;?xml-stylesheet?&gt; PI</li>
 * <li>Transform with the given stylesheet if a stylesheet is specified using the "stylesheet" attribute</li>
 * <li>Transform with the selected stylesheet if either of the above stylesheetPI or XsltStylesheetTags
 * specify a stylesheet which matches the media attributes specified here.</li>
 * </ul>
 *<br>
 * For more details on the XsltStylesheetTag, see the documentation in that class.
 * @see XsltStylesheetTag
 */
public class XsltTag extends BodyTagSupport
implements EntityResolver
{
    private String xml;
    private String media;
    private String stylesheet;
    
    /**
     * Media value to href, filled only from xml-stylesheet PIs with a media pseudo-attribute.
     */
    private Map pages = new HashMap();
    /**
     * Media value to inline stylesheet stream, filled by nested tags with a body and a media
     * attribute.
     */
    private Map stylesheets = new HashMap();
    /**
     * Media value to URI, filled by nested tags with both uri and media attributes.
     */
    private Map stylesheetURIs = new HashMap();
    
    private InputStream xmlis;
    private InputStream xslis;
    private InputStream defaultXslIs;
    
    /**
     * Default href, set by a nested tag without media or by a PI without media; PIs are read last,
     * so a PI wins.
     */
    private String defaultXslPage;
    
    private static final boolean verbose = false;
    private static final boolean debug = false;
    
    private static final String PROCESSOR =
    "weblogic.apache.xalan.xslt.XSLTProcessor";
    private static final String LIAISON =
    "weblogic.apache.xalan.xpath.xdom.XercesLiaison";
    
    public int doAfterBody ()
    throws  JspException
    {
        // The body runs once and its buffered output is never written; only the registrations made
        // by nested tags matter.
        return SKIP_BODY;
    }
    
    /** Parses the xml and transforms it with the selected stylesheet. */
    public int doEndTag () throws JspException
    {
        // Needs WebLogic's request implementation, whose getContent supplies every document read
        // by this tag.
        ServletRequestImpl request = (ServletRequestImpl) pageContext.getRequest();
        
        try {
            // Stays null when neither the xml attribute nor path info gave a URI.
            if (xmlis == null)
                throw new FileNotFoundException ("Could not find appropriate xml file");
            
            DocumentBuilderFactory dbf = new WebLogicDocumentBuilderFactory();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // External entities in the XML are fetched through resolveEntity below instead of by
            // the parser itself.
            db.setEntityResolver(this);
            
            Document doc = db.parse (xmlis);
            
            // Must run before selection, since PIs fill pages and may replace defaultXslPage.
            getPIs (doc);
            
            // A media value together with an explicit stylesheet attribute is rejected below.
            String media = getMedia();
            
            // If no stylesheet specified, select one by media, or the default
            // one when no media is given
            if (xslis == null)
            {
                if (media == null)
                {
                    // With no media, an inline default body takes precedence over a default href
                    // from a nested tag or PI.
                    if (defaultXslIs != null) xslis = defaultXslIs;
                    else if (getDefault() != null) xslis = new ByteArrayInputStream
                    (request.getContent (getDefault()));
                } else
                {
                    String uri;
                    // Per-media precedence is PI href, then inline body, then nested-tag URI; with
                    // media="print" and both a print PI and a print inline body, the PI's href is
                    // used.
                    if ((uri = getXslPage (media)) != null)
                        xslis = new ByteArrayInputStream (request.getContent (uri));
                    else
                        if ((xslis = (InputStream)stylesheets.get (media)) != null);   // inline stylesheet found
                        else {
                            uri = (String) stylesheetURIs.get (media);
                            if (uri != null) xslis = new ByteArrayInputStream (request.getContent (uri));
                        }
                }
                
                if (xslis == null)
                    throw new FileNotFoundException ("Could not find appropriate xsl file");
            } else if (media != null)
                throw new JspException ("Can not specify both stylesheet and media type");
            
            // A new factory and transformer per request, so the stylesheet is compiled on every
            // render.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslis));
            
            if (transformer == null)
                        throw new JspException("Transformer factory failed to create transformer");
            
            // Output goes straight to the page's JspWriter, ahead of any content after the tag.
            transformer.transform(new DOMSource(doc),
                    new StreamResult(pageContext.getOut()));
            
        } catch (ParserConfigurationException pce)
        {
            throw new JspException (
                    "JAXP incorrectly configured, check the registry: " + pce);
        } catch (TransformerException te)
        {
            te.printStackTrace();
            throw new JspException ("Error transforming document: " + te);
        } catch (FileNotFoundException fnfe)
        {
            // Also covers the missing-XML and missing-XSL cases thrown above.
            throw new JspException ("Could not find file: " + fnfe);
        }
        
        catch (IOException ioe)
        {
            throw new JspException ("Problems chaining: " + ioe);
        }
        catch (ServletException se)
        {
            throw new JspException ("Problems chaining: " + se);
        }
        catch (SAXException sax)
        {
            throw new JspException ("Could not parse XML properly: " + sax);
        }
        
        return EVAL_PAGE;
    }
    
    /** Loads the xml and any stylesheet given by the "stylesheet" attribute. */
    public int doStartTag ()
    throws JspException
    {
        ServletRequestImpl request = (ServletRequestImpl) pageContext.getRequest();
        // State is reset on each start because a handler instance may be reused between uses
        // without release.
        xmlis = xslis = defaultXslIs = null;
        defaultXslPage = null;
        pages.clear();
        stylesheets.clear();
        stylesheetURIs.clear();
        
        try {
            // The xml attribute wins over path info; a request to /page.jsp/data/a.xml has path
            // info /data/a.xml.
            String uri = getXml() == null ? request.getPathInfo() : getXml();
            if (uri != null) xmlis = new ByteArrayInputStream (request.getContent (uri));
            
            uri = getStylesheet();
            // Content is read fully into memory before the body runs.
            if (uri != null) xslis = new ByteArrayInputStream (request.getContent (uri));
            
            // Evaluates the body so nested XsltStylesheetTags can register stylesheets.
            return EVAL_BODY_TAG;
        } catch (ServletException se)
        {
            throw new JspException ("Problems chaining: " + se);
        } catch (IOException ioe)
        {
            throw new JspException ("Problems chaining: " + ioe);
        }
    }
    
    protected String getDefault ()
    {
        return defaultXslPage;
    }
    
    public String getMedia ()
    {
        return media;
    }
    
    /**
     * Scans only the direct children of the node, which for a Document are the prolog and top
     * level. Only type text/xsl PIs count; one without href fails parsing, and a later PI for the
     * same media overwrites an earlier one.
     */
    protected void getPIs (Node node)
    throws SAXException
    {
        NodeList nl = node.getChildNodes();
        for (int i=0; i < nl.getLength(); i++)
        {
            node = nl.item (i);
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
            {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                String target = pi.getTarget();
                String data = pi.getData();
                if (target.equals ("xml-stylesheet"))
                {
                    Map attrs = parse (data);
                    if ("text/xsl".equals (attrs.get ("type")))
                    {
                        String href = (String) attrs.get ("href");
                        if (href != null)
                        {
                            String media = (String) attrs.get ("media");
                            if (media == null)
                                defaultXslPage = href;
                            else
                                pages.put (media, href);
                            continue;
                        }
                        throw new SAXException ("Invalid data: " + data);
                    }
                }
            }
        }
    }
    
    public String getStylesheet ()
    {
        return stylesheet;
    }
    
    public String getXml ()
    {
        return xml;
    }
    
    protected String getXslPage (String media)
    {
        return (String) pages.get (media);
    }
    
    protected Map parse (String data)
    {
        Map result = new HashMap();
        // Names may not contain whitespace or '='; the backreference makes a value end at the same
        // quote it opened with. For type="text/xsl" href='a.xsl' the result is {type=text/xsl,
        // href=a.xsl}. A repeated name keeps its last value.
        Matcher m = Pattern.compile ("([^\\s=]+)\\s*=\\s*([\"'])(.*?)\\2").matcher (data);
        while (m.find())
            result.put (m.group (1), m.group (3).trim());
        
        return result;
    }
    
    public Object putXslIs (String media, InputStream xslis)
    {
        // Returns the stream previously stored for that media, or null.
        return stylesheets.put (media, xslis);
    }
    
    public Object putXslURI (String media, String uri)
    {
        return stylesheetURIs.put (media, uri);
    }
    
    public void release ()
    {
        xml = media = stylesheet = null;
        xmlis = xslis = null;
        defaultXslPage = null;
        defaultXslIs = null;
        // Fresh maps rather than cleared ones, so no map is shared with a previous use.
        pages = new HashMap();
        stylesheets = new HashMap();
        stylesheetURIs = new HashMap();
    }
    
    public InputSource resolveEntity (String publicId, String systemId)
    throws SAXException
    {
        ServletRequestImpl request = (ServletRequestImpl) pageContext.getRequest();
        try {
            // The public id is ignored; the system id is handed to getContent as a
            // request-relative URI.
            ByteArrayInputStream in = new ByteArrayInputStream (request.getContent (systemId));
            if (in == null)
                throw new SAXException ("Could not find resource: " + systemId);
            
            return new InputSource (in);
        } catch (IOException e)
        {
            throw new SAXException ("Problem resolving entity: " + systemId + ", " + e);
        } catch (ServletException se)
        {
            throw new SAXException ("Problem resolving entity: " + systemId + ", " + se);
        }
    }
    
    protected void setDefault (String uri)
    {
        // Protected but reachable from XsltStylesheetTag because both share a package.
        defaultXslPage = uri;
    }
    
    public void setDefaultXslIs (InputStream xslis)
    {
        defaultXslIs = xslis;
    }
    
    public void setMedia (String media)
    {
        this.media = media;
    }
    
    public void setStylesheet (String stylesheet)
    {
        this.stylesheet = stylesheet;
    }
    public void setXml (String xml)
    {
        this.xml = xml;
    }
    public void setXmlInputStream (InputStream xmlis)
    {
        // doStartTag resets xmlis to null, so a value set before it is discarded; only a call made
        // after it, during the body, takes effect.
        this.xmlis = xmlis;
    }
    
    public void setXslInputStream (InputStream xslis)
    {
        // Same timing rule as setXmlInputStream; a non-null stream here counts as an explicit
        // stylesheet and conflicts with media.
        this.xslis = xslis;
    }
}
