/*
 * Reads the bytes served at a URI resolved against this request's URL, rejecting null or empty
 * URIs.
 */
package weblogic.servlet.internal;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for WebLogic's request class, for running the tags outside WebLogic.
 * getContent returns what the server delivers for a URI resolved against this request.
 */
public class ServletRequestImpl extends HttpServletRequestWrapper
{
    public ServletRequestImpl (HttpServletRequest request)
    {
        super (request);
    }

    public byte[] getContent (String uri)
        throws ServletException, IOException
    {
        if (uri == null || uri.length() == 0)
            throw new FileNotFoundException ("No uri given");

        URL url = new URL (new URL (getRequestURL().toString()), uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = url.openStream())
        {
            byte buf[] = new byte[4096];
            for (int n; (n = in.read (buf)) > 0; )
                out.write (buf, 0, n);
        }
        return out.toByteArray();
    }
}
