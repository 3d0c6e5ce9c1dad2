/*
 * Registers one stylesheet with the enclosing XsltTag when its own end tag is reached. The
 * stylesheet is either the uri attribute or the trimmed body text, stored under its media value or
 * as the default when media is absent. It runs before the parent's doEndTag, which reads what was
 * registered here.
 */
package privaza.xml.tags;

import java.io.ByteArrayInputStream;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class XsltStylesheetTag extends BodyTagSupport
{
    private String media;
    private String uri;
    
    private static final boolean verbose = false;
    
    public int doEndTag ()
        throws JspException
    {
        // Walks up the parent chain to the nearest XsltTag, so tags nested between the two do not
        // matter; with no such ancestor the page fails.
        XsltTag xt = (XsltTag) TagSupport.findAncestorWithClass (this, XsltTag.class);

        if (xt == null)
        {
            throw new JspException ("This tag can only be used inside an xslt tag");
        }

        // Was a URI specified?
        if (uri != null)
        {
            // A URI without media becomes the parent's default page, but an xml-stylesheet PI
            // without media is parsed later in the parent's doEndTag and overwrites it.
            if (media == null)   
                xt.setDefault (uri);
            else
                xt.putXslURI (media, uri);
        } else   // take the body content to be a stylesheet
        {
            // Trimming drops whitespace before any XML declaration, where the parser would reject
            // it; bytes use the platform default charset.
            ByteArrayInputStream is = new ByteArrayInputStream(bodyContent.getString().trim().getBytes());
            if (media == null) xt.setDefaultXslIs (is);
            else xt.putXslIs (media, is);
        }
        
        return EVAL_PAGE;
    }
    
    public String getMedia ()
    {
        return media;
    }
    
    public String getUri ()
    {
        return uri;
    }
    
    public void release ()
    {
        // Clears both attributes when the container releases the handler.
        media = uri = null;
    }
    
    public void setMedia (String media)
    {
        this.media = media;
    }
    
    public void setUri (String uri)
    {
        this.uri = uri;
    }
}
