package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.resource.Resource;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.util.KQLOG;

/**
 * The web server of the ServerView pages, run by the supervisor on getServerviewPort()
 * (boot.wm.html.port). Each alias of the ServerView settings ("aliases") is served by its
 * servlet class, the alias "/" by the start page alone; one instance per class. The images the
 * pages link to are files of mvx/res/img.
 */
public class SViewServer {

	private static Server server = null;

	/**
	 * Starts serving; a port that can't be bound is logged and leaves ServerView off.
	 */
	public static synchronized void start() {
		if (server != null) return;
		int port = MvxDirectoryProvider.getDirectory().getServerviewPort();
		Server s = new Server(port);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");

		HashMap specs = new HashMap(); // class name -> path specs of its aliases
		for (Iterator it = GenericSView.alias2ServletClass.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			String alias = (String)e.getKey();
			ArrayList l = (ArrayList)specs.get(e.getValue());
			if (l == null) {
				l = new ArrayList();
				specs.put(e.getValue(), l);
			}
			l.add(alias.equals("/") ? "" : "/" + alias); // "" is the root alone
		}
		for (Iterator it = specs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			String className = (String)e.getKey();
			ArrayList l = (ArrayList)e.getValue();
			Servlet servlet;
			try {
				servlet = (Servlet)Class.forName(className).newInstance();
			} catch (Exception ex) {
				KQLOG.E("ServerView: servlet " + className + " of " + l + " not loaded: " + ex);
				continue;
			}
			ServletHolder holder = new SerialHolder(servlet);
			holder.setName(className);
			ctx.getServletHandler().addServlet(holder);
			ServletMapping mapping = new ServletMapping();
			mapping.setServletName(className);
			mapping.setPathSpecs((String[])l.toArray(new String[l.size()]));
			ctx.getServletHandler().addServletMapping(mapping);
		}
		// Any other path is a file of mvx/res/img: favicon.ico and the title images
		// img_<back>_<text>.png, blank placeholders.
		ctx.setBaseResource(Resource.newClassPathResource("/mvx/res/img"));
		ctx.addServlet(DefaultServlet.class, "/");
		s.setHandler(ctx);
		try {
			s.start();
			server = s;
			KQLOG.I("ServerView listening on port " + port);
		} catch (Exception ex) {
			KQLOG.EX("ServerView could not listen on port " + port, ex);
			try {
				s.stop();
			} catch (Exception e) {
				KQLOG.WX(e);
			}
		}
	}

	/**
	 * Stops serving.
	 */
	public static synchronized void stop() {
		if (server == null) return;
		try {
			server.stop();
		} catch (Exception ex) {
			KQLOG.WX(ex);
		}
		server = null;
	}

	/**
	 * The servlets keep the request they serve in fields: one request at a time per instance.
	 */
	static class SerialHolder extends ServletHolder {

		SerialHolder(Servlet servlet) {
			super(servlet);
		}

		public synchronized void handle(Request baseRequest, ServletRequest request, ServletResponse response)
				throws ServletException, IOException {
			super.handle(baseRequest, request, response);
		}
	}
}
