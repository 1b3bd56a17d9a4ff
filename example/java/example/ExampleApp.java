/*
 * Connects the example web app to the shared utilities. When the servlet context starts, it sets
 * the packages that DbUtil uses to resolve entity and DTO names. As a filter, it lets each request
 * run through the chain and then closes the Hibernate session once the chain returns.
 */
package example;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.valdenix.util.HibernateUtil;
import com.valdenix.util.easyui.DbUtil;

/**
 * The example web app's setup (packages of its entities and DTOs) and its per-request Hibernate
 * session closing.
 */
public class ExampleApp implements ServletContextListener, Filter
{
	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		// QueryUtil prefixes a simple queryTarget with this as it is; DTO names get a dot added
		DbUtil.setDefaultDbModelPackage("example.");
		DbUtil.setDefaultDtoPackage("example");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
	}

	@Override
	public void init(FilterConfig fc)
	{
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		try
		{
			chain.doFilter(req, resp);
		}
		finally
		{
			// This runs in finally, so HibernateUtil.closeSession is called even when a servlet or
			// a later filter throws. Without it, a session could outlive its request.
			HibernateUtil.closeSession();
		}
	}

	@Override
	public void destroy()
	{
	}
}
