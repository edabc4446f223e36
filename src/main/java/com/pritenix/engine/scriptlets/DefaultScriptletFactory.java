package com.pritenix.engine.scriptlets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRAbstractScriptlet;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactory;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactoryContext;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;

/**
 * Scriptlet factory that knows scriptlet classes registered by name with addScriplet: classes
 * defined at run time from stored bytes, which the report engine cannot load by name. When the
 * report's scriptlet class is a registered one, an instance is handed to the engine as the
 * REPORT_SCRIPTLET parameter, which the engine's own scriptlet factory then takes instead of
 * loading the class. Registered with the engine through jasperreports_extension.properties.
 */
public final class DefaultScriptletFactory implements ScriptletFactory {

	/**
	 * The same instance serves getInstance and the extension registry, so classes added through
	 * getInstance are the ones the engine sees.
	 */
	private static final DefaultScriptletFactory INSTANCE = new DefaultScriptletFactory();

	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

	public static DefaultScriptletFactory getInstance() {
		return INSTANCE;
	}

	public void addScriplet(String name, Class<?> clazz) {
		// A name added again replaces the earlier class.
		classes.put(name, clazz);
	}

	@Override
	public List<JRAbstractScriptlet> getScriplets(ScriptletFactoryContext context) throws JRException {
		String name = context.getDataset().getScriptletClass();
		Class<?> clazz = name == null ? null : classes.get(name);
		Map<String, Object> params = context.getParameterValues();
		// A REPORT_SCRIPTLET already given by the caller is kept.
		if (clazz != null && params.get(JRParameter.REPORT_SCRIPTLET) == null) {
			try {
				// The class needs an accessible no-argument constructor; otherwise the reflective
				// failure becomes JRException.
				params.put(JRParameter.REPORT_SCRIPTLET, clazz.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new JRException("Error creating scriptlet class instance : " + name, e);
			}
		}
		// This factory adds no scriptlets itself; its instance reaches the engine only through the
		// parameter.
		return Collections.emptyList();
	}

	/** Extension registry factory that offers this factory as the engine's ScriptletFactory. */
	public static class RegistryFactory implements ExtensionsRegistryFactory {
		@Override
		public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
			return new ExtensionsRegistry() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> List<T> getExtensions(Class<T> extensionType) {
					// null for every other extension type, so this registry offers nothing else.
					return ScriptletFactory.class.equals(extensionType)
							? (List<T>) Collections.singletonList(INSTANCE) : null;
				}
			};
		}
	}
}
