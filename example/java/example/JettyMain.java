/*
 * Starts an embedded Jetty server that listens on localhost only and serves the web app directory
 * at the root context. The plus/env configurations let the web app look up the data source bound
 * under jdbc/SC_DS. main blocks on join until the server stops.
 */
package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Serves the example web app (example/webapp) in Jetty on localhost, with jdbc/SC_DS bound to the
 * MariaDB database security on localhost. Argument: the port (default 8080).
 */
public class JettyMain
{
	public static Server start(int port) throws Exception
	{
		Server server = new Server(new InetSocketAddress("localhost", port));
		// EnvConfiguration and PlusConfiguration handle JNDI resources. They are inserted after
		// FragmentConfiguration in the server's default configuration list.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		// example/webapp is resolved against the working directory, so the program must be started
		// from the project root.
		WebAppContext app = new WebAppContext("example/webapp", "/");
		// Scoped to this web app context, so only it sees jdbc/SC_DS.
		new Resource(app, "jdbc/SC_DS", new MariaDbDataSource("jdbc:mariadb://localhost:3306/security?user=security&password=security"));
		server.setHandler(app);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}
}
