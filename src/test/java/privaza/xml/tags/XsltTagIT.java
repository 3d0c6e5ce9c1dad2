/*
 * Integration tests that request JSP pages over HTTP from a server on localhost port 8080 and
 * compare the trimmed response body with an expected string. For failure cases, assertFails
 * instead requires status 500 and an error page containing the given message. get records each
 * response code in the status field, which assertFails reads straight after its call, so the two
 * steps must stay in that order.
 */
package privaza.xml.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/** Requests the example's pages from the Jetty that mvn verify starts. */
public class XsltTagIT
{
    /**
     * Holds only the code of the most recent get; every call overwrites it.
     */
    private int status;

    private String get (String path)
        throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL ("http://localhost:8080/" + path).openConnection();
        status = c.getResponseCode();
        // getInputStream throws IOException for codes of 400 and above, so error pages are read
        // from the error stream instead.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        // "\\A" matches only at the start of input, so next returns the whole body as one token;
        // an empty body makes next throw NoSuchElementException rather than return "".
        return new Scanner (in, "UTF-8").useDelimiter ("\\A").next().trim();
    }

    private void assertFails (String path, String message)
        throws IOException
    {
        String page = get (path);
        assertEquals (path, 500, status);
        assertTrue (page, page.contains (message));
    }

    @Test
    public void transformsXmlWithStylesheetAttribute ()
        throws IOException
    {
        assertEquals ("print: Hello", get ("xslt.jsp?xml=doc.xml&stylesheet=print.xsl"));
    }

    @Test
    public void takesXmlFromPathInfo ()
        throws IOException
    {
        assertEquals ("plain: Hello", get ("view/doc.xml"));
    }

    @Test
    public void choosesStylesheetByPi ()
        throws IOException
    {
        assertEquals ("plain: Hello", get ("xslt.jsp?xml=doc.xml"));
        assertEquals ("print: Hello", get ("xslt.jsp?xml=doc.xml&media=print"));
        assertEquals ("print: Spaced", get ("xslt.jsp?xml=spaced.xml"));
    }

    @Test
    public void choosesStylesheetTagByUri ()
        throws IOException
    {
        assertEquals ("plain: No PI", get ("nested.jsp"));
        assertEquals ("print: No PI", get ("nested.jsp?media=print"));
    }

    @Test
    public void usesInlineStylesheetTag ()
        throws IOException
    {
        assertEquals ("inline: No PI", get ("nested.jsp?media=inline"));
    }

    @Test
    public void resolvesDtdEntityThroughRequest ()
        throws IOException
    {
        assertEquals ("plain: text from the DTD", get ("xslt.jsp?xml=entity.xml&stylesheet=plain.xsl"));
    }

    @Test
    public void samePageTwiceGivesSameResult ()
        throws IOException
    {
        // Repeats one request and expects identical output, then sends an explicit print.xsl
        // request and still expects the PI-chosen plain result, so no choice may carry over
        // between requests.
        assertEquals (get ("xslt.jsp?xml=doc.xml&media=print"), get ("xslt.jsp?xml=doc.xml&media=print"));
        get ("xslt.jsp?xml=doc.xml&stylesheet=print.xsl");
        assertEquals ("plain: Hello", get ("xslt.jsp?xml=doc.xml"));
    }

    @Test
    public void reportsBadUse ()
        throws IOException
    {
        assertFails ("xslt.jsp?xml=doc.xml&stylesheet=plain.xsl&media=print",
            "Can not specify both stylesheet and media type");
        assertFails ("outside.jsp", "This tag can only be used inside an xslt tag");
        assertFails ("xslt.jsp?xml=bad.xml", "Could not parse XML properly: org.xml.sax.SAXException: Invalid data");
    }

    @Test
    public void reportsMissingContent ()
        throws IOException
    {
        assertFails ("xslt.jsp?xml=missing.xml", "Problems chaining: java.io.FileNotFoundException");
        assertFails ("xslt.jsp?xml=doc.xml&media=tv", "Could not find file");
        assertFails ("nested.jsp?media=broken", "Problems chaining: java.io.IOException");
    }
}
