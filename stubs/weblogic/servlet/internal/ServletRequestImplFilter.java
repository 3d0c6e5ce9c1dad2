/*
 * Passes every request down the chain wrapped in ServletRequestImpl; init and destroy do nothing.
 */
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for WebLogic's container, which hands every page a ServletRequestImpl:
 * passes each request on wrapped as one.
 */
public class ServletRequestImplFilter implements Filter
{
    public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        chain.doFilter (new ServletRequestImpl ((HttpServletRequest) request), response);
    }

    public void init (FilterConfig config)
    {
    }

    public void destroy ()
    {
    }
}
