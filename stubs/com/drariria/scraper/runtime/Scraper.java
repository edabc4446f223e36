/**
 * Stand-in for Web-Harvest's Scraper (the scraping engine is served by no registry). Runs a
 * configuration's processors in document order on one context. Processors: var-def (name), var
 * (name), text, template (${expression} in BeanShell), http (url, method, charset), regexp
 * (regexp-pattern, regexp-source, optional regexp-result with _0.._n), xpath (expression), script
 * (BeanShell; SetContextVar(name, value) sets a context variable), empty, and registered plugins
 * (database). A body of several values is a list.
 */
package com.drariria.scraper.runtime;

import com.drariria.scraper.definition.ScraperConfiguration;
import com.drariria.scraper.exception.ScriptException;
import com.drariria.scraper.runtime.processors.WebHarvestPlugin;
import com.drariria.scraper.runtime.variables.EmptyVariable;
import com.drariria.scraper.runtime.variables.ListVariable;
import com.drariria.scraper.runtime.variables.NodeVariable;
import com.drariria.scraper.runtime.variables.Variable;
import com.drariria.scraper.runtime.web.HttpClientManager;
import com.drariria.scraper.runtime.web.HttpResponseWrapper;
import com.evdedex.core.KingleParameter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import bsh.EvalError;
import bsh.Interpreter;

public class Scraper {
	public static final int STATUS_READY = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_STOPPED = 4;
	public static final int STATUS_ERROR = 5;

	private static final Map<String, Class<? extends WebHarvestPlugin>> PLUGINS = new ConcurrentHashMap<String, Class<? extends WebHarvestPlugin>>();
	private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(.*?)\\}", Pattern.DOTALL);

	static {
		// The platform's own plugin, registered when it is on the class path.
		try {
			registerPlugin("database", Class.forName("com.drariria.scraper.runtime.processors.plugins.DatabasePlugin")
					.asSubclass(WebHarvestPlugin.class));
		} catch (ClassNotFoundException e) {
			// not available
		}
	}

	private final ScraperConfiguration configuration;
	private final String workingDir;
	private final ScraperContext context = new ScraperContext();
	private final HttpClientManager httpClientManager = new HttpClientManager();
	private final Logger logger;
	private volatile int status = STATUS_READY;
	private boolean debug;
	private String objectId;
	private KingleParameter kingleParameter;
	private Interpreter interpreter;

	public static void registerPlugin(String name, Class<? extends WebHarvestPlugin> plugin) {
		PLUGINS.put(name, plugin);
	}

	public Scraper(ScraperConfiguration configuration, String workingDir) {
		this.configuration = configuration;
		this.workingDir = workingDir;
		this.logger = Logger.getLogger("com.drariria.scraper." + System.identityHashCode(this));
	}

	public void execute() {
		status = STATUS_RUNNING;
		try {
			executeBody(configuration.getRootElement(), context);
			status = STATUS_FINISHED;
		} catch (Stopped e) {
			status = STATUS_STOPPED;
		} catch (RuntimeException e) {
			status = STATUS_ERROR;
			throw e;
		}
	}

	/** Evaluates the child elements and text of element; one value stays single, more form a list. */
	public Variable executeBody(Element element, ScraperContext context) {
		List<Variable> values = new ArrayList<Variable>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				values.add(execute((Element) n, context));
			} else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
					&& n.getNodeValue().trim().length() > 0) {
				values.add(new NodeVariable(n.getNodeValue()));
			}
		}
		if (values.size() == 1)
			return values.get(0);
		ListVariable list = new ListVariable();
		for (Variable v : values)
			list.addVariable(v);
		return list;
	}

	private Variable execute(Element e, ScraperContext context) {
		checkState();
		String name = e.getTagName();
		if (debug)
			logger.info("Executing " + name);
		if (name.equals("var-def")) {
			context.setVar(e.getAttribute("name"), executeBody(e, context));
			return EmptyVariable.INSTANCE;
		} else if (name.equals("var")) {
			Variable v = context.get(e.getAttribute("name"));
			return v == null ? EmptyVariable.INSTANCE : v;
		} else if (name.equals("text")) {
			return new NodeVariable(executeBody(e, context).toString());
		} else if (name.equals("template")) {
			return new NodeVariable(template(executeBody(e, context).toString(), context));
		} else if (name.equals("empty")) {
			executeBody(e, context);
			return EmptyVariable.INSTANCE;
		} else if (name.equals("http")) {
			return http(e, context);
		} else if (name.equals("regexp")) {
			return regexp(e, context);
		} else if (name.equals("xpath")) {
			return xpath(e, context);
		} else if (name.equals("script")) {
			Object result = eval(executeBody(e, context).toString(), context);
			return result == null ? EmptyVariable.INSTANCE : ScraperContext.toVariable(result);
		}
		Class<? extends WebHarvestPlugin> pluginClass = PLUGINS.get(name);
		// Tags other than the nine handled above, and other than registered plugins, throw
		// ScriptException in this stub. Web-Harvest's other processors, such as loop, file or
		// html-to-xml, are among them, though Web-Harvest runs them.
		if (pluginClass == null)
			throw new ScriptException("Unknown processor <" + name + ">");
		try {
			WebHarvestPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
			plugin.setElement(e);
			return plugin.executePlugin(this, context);
		} catch (ReflectiveOperationException ex) {
			throw new ScriptException("Cannot create plugin " + name, ex);
		}
	}

	/**
	 * Only the url, method and charset attributes are read, and the element's body is never
	 * evaluated. So http-param and http-header children are ignored in this stub, whereas
	 * Web-Harvest sends them with the request.
	 */
	private Variable http(Element e, ScraperContext context) {
		String url = template(e.getAttribute("url"), context);
		String charset = e.getAttribute("charset").length() > 0 ? e.getAttribute("charset") : configuration.getCharset();
		try {
			HttpResponseWrapper response = httpClientManager.execute(e.getAttribute("method"), url, charset);
			return new NodeVariable(new String(response.getBody(), response.getCharset()));
		} catch (java.io.IOException ex) {
			throw new ScriptException("HTTP request to " + url + " failed: " + ex.getMessage(), ex);
		}
	}

	private Variable regexp(Element e, ScraperContext context) {
		Element patternEl = child(e, "regexp-pattern"), sourceEl = child(e, "regexp-source"), resultEl = child(e, "regexp-result");
		if (patternEl == null || sourceEl == null)
			throw new ScriptException("regexp needs regexp-pattern and regexp-source");
		Pattern pattern = Pattern.compile(executeBody(patternEl, context).toString(), Pattern.DOTALL);
		Matcher m = pattern.matcher(executeBody(sourceEl, context).toString());
		ListVariable result = new ListVariable();
		while (m.find()) {
			if (resultEl == null) {
				result.addVariable(new NodeVariable(m.group()));
			} else {
				for (int g = 0; g <= m.groupCount(); g++)
					context.setVar("_" + g, m.group(g) == null ? "" : m.group(g));
				result.addVariable(executeBody(resultEl, context));
			}
		}
		return result;
	}

	/**
	 * The body is parsed as an XML document with no DOCTYPE and queried with the JDK's XPath 1.0
	 * engine, so XPath 2.0 expressions fail here with ScriptException; Web-Harvest evaluates them
	 * with Saxon.
	 */
	private Variable xpath(Element e, ScraperContext context) {
		String expression = template(e.getAttribute("expression"), context);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Node doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(executeBody(e, context).toString())));
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET);
			ListVariable result = new ListVariable();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n instanceof Element) {
					StringWriter w = new StringWriter();
					javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					t.transform(new DOMSource(n), new StreamResult(w));
					result.addVariable(new NodeVariable(w.toString()));
				} else {
					result.addVariable(new NodeVariable(n.getTextContent()));
				}
			}
			return result;
		} catch (Exception ex) {
			throw new ScriptException("XPath " + expression + " failed: " + ex.getMessage(), ex);
		}
	}

	private static Element child(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** Replaces each ${expression} with its BeanShell value. */
	private String template(String text, ScraperContext context) {
		Matcher m = TEMPLATE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = eval(m.group(1), context);
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private synchronized Object eval(String code, ScraperContext context) {
		try {
			if (interpreter == null) {
				interpreter = new Interpreter();
				interpreter.eval("importCommands(\"com.drariria.scraper.runtime.scripting\");");
			}
			for (Map.Entry<String, Variable> var : context.getVars().entrySet()) {
				if (var.getKey().matches("[A-Za-z_][A-Za-z0-9_]*"))
					interpreter.set(var.getKey(), var.getValue());
			}
			interpreter.set("___web_harvest_context___", context);
			return interpreter.eval(code);
		} catch (EvalError e) {
			throw new ScriptException("Script error: " + e.getMessage(), e);
		}
	}

	private synchronized void checkState() {
		while (status == STATUS_PAUSED) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				status = STATUS_STOPPED;
			}
		}
		if (status == STATUS_STOPPED)
			throw new Stopped();
	}

	private static class Stopped extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * This stub has no call that moves a paused scraper back to running, unlike Web-Harvest's
	 * continueExecution. A paused run is released only by stopExecution, which makes checkState
	 * throw and ends the run as STATUS_STOPPED.
	 */
	public void pauseExecution() {
		if (status == STATUS_RUNNING)
			status = STATUS_PAUSED;
	}

	public synchronized void stopExecution() {
		status = STATUS_STOPPED;
		notifyAll();
	}

	/**
	 * This only sets the status and logs. No runtime listeners are kept or told in this stub,
	 * unlike Web-Harvest, which calls each registered listener's onExecutionError.
	 */
	public void informListenersAboutError(Exception e) {
		status = STATUS_ERROR;
		logger.error("Scraper error: " + e.getMessage(), e);
	}

	public void addVariablesToContext(Map variables) {
		if (variables == null)
			return;
		for (Object key : variables.keySet())
			context.setVar(String.valueOf(key), variables.get(key));
	}

	public void dispose() {
		context.getVars().clear();
		interpreter = null;
	}

	public int getStatus() {
		return status;
	}

	public ScraperContext getContext() {
		return context;
	}

	public ScraperConfiguration getConfiguration() {
		return configuration;
	}

	public HttpClientManager getHttpClientManager() {
		return httpClientManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setKingleParameter(KingleParameter kingleParameter) {
		this.kingleParameter = kingleParameter;
	}
}
