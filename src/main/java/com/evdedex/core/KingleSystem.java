/*
 * Starts and stops the platform from one XML configuration file named by the yacus_config system
 * property, and keeps the resulting state in static fields that the getters expose. SERVER_START
 * parses the file once and then sets things up in this order: the temp directory, proxy system
 * properties, the cache provider, init properties with an optional office converter, data source
 * managers, system events, login and SSO settings, the session context and the configured
 * services. It ends by firing SERVER_START. SERVER_STOP fires BEFORE_SERVER_STOP, stops services
 * in reverse order, then the session context and the thread pool, clears the maps and fires
 * SERVER_STOP. SERVER_STATUS guards both methods, and checkStart lets callers reject use until
 * start has finished. All state is static, so it is shared by everything that loads this class
 * through the same class loader.
 */
package com.evdedex.core;

import com.drariria.util.event.SystemEvent;
import com.evdedex.EasyConnection;
import com.evdedex.cache.CacheProvider;
import com.evdedex.cache.LruCacheProvider;
import com.evdedex.cache.redis.RedisCacheProvider;
import com.evdedex.core.concurrent.ThreadPool;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.sql.DataSourceManager;
import com.drariria.util.Documents;
import com.drariria.util.Files;
import com.drariria.util.Strings;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 服务控制类，管理及面向系统提供所有服务
 */
public final class KingleSystem {

	/**
	 * Lifecycle values for SERVER_STATUS. PENDING means before start or after stop, STARTING means
	 * SERVER_START is running, and STARTED is set once services are up.
	 */
	private static final int	SERVER_STATUS_PENDING	= 0;
	private static final int	SERVER_STATUS_STARTED	= 1;
	private static final int	SERVER_STATUS_STARTING	= 2;
	/**
	 * Attribute names read from the doc-config element to set the office manager's port, home and
	 * profile.
	 */
	public static final String	PARAMETER_OFFICE_PORT	= "office-port";
	public static final String	PARAMETER_OFFICE_HOME	= "office-home";
	public static final String	PARAMETER_OFFICE_PROFILE	= "office-profile";
	// 日志
	private static final Logger	log					= Logger.getLogger("com.evdedex.service");
	// 线程池
	private static SystemThreadPool threadPool = null;
	/**
	 * Holds the init-properties entries, while ssoProperties holds the sso entries. SERVER_START
	 * fills both through initParamMap and SERVER_STOP sets both to null. Values are Strings for
	 * init-param children and Elements for any other child element.
	 */
	private static Hashtable<String, Object>	properties	= null;
	private static Hashtable<String, Object>	ssoProperties	= null;
	/**
	 * Started services in configuration order. SERVER_STOP replaces this with an empty array, so
	 * lookups after stop find nothing.
	 */
	private static KingleService[] services = new KingleService[0];
	private static DataSourceManager sourceManager = null;
	private static DataSourceManager nosqlSourceManager = null;
	private static SessionContext sessionContext = null;
	/**
	 * Canonical path of the configured temp-dir, or null, in which case getTempDirectory falls
	 * back to Files.TEMP_DIR.
	 */
	private static String temp_dir = null;
	private static String applicationTitle = "示例应用平台";
	private static String applicationLogo = "/login/logo.jpg";
	/**
	 * Login defaults that stay in force only when there is no login-config element; when that
	 * element exists, each value is overwritten from its attribute.
	 */
	private static String authType ="md5";
	private static String authenticationHandler = null;
	private static String authServer = "md5";
	private static String authUrl = "";
	private static String userString = "";
	private static Element socialConfig = null;
	private static Element config = null;
	private static Element redisConfig = null;// 用与redis的配置信息
	private static String reportProperty = null;// 用与协同报表插件访问的路径
	private static CacheProvider cacheProvider = null;// 协同架构采用的缓存提供商
	private static String systemType = "normal";// 系统部署类型。

	/**
	 * Built only when init-properties has a doc-config child. It is started at the end of
	 * SERVER_START and stopped in SERVER_STOP.
	 */
	private static OfficeManager officeManager = null;
	private static OfficeDocumentConverter documentConverter = null;
	/**
	 * Affects only pools created afterwards, because SERVER_START reads isDaemon at the moment it
	 * builds the thread pool.
	 */
	public static void setDaemon(boolean daemon) {
		KingleSystem.isDaemon = daemon;
	}
	/**
	 * 获取系统配置文件，启动的所有配置将在此文件中读取配置信息中
	 * @return
	 */
	public static Element getConfig() {
		return config;
	}
	/**
	 * Builds and starts a new SystemThreadPool with the given daemon flag and makes it the pool
	 * that execute submits to.
	 */
	public static void test(boolean d){
		threadPool = new SystemThreadPool(d);
	}

	/**
	 * Defaults to 30. SERVER_START replaces it with the state element's value attribute and goes
	 * back to 30 if that value does not parse as an int.
	 */
	private static int	platformRunningState	= 30;
	/**
	 * 协同平台的运行状态。
	 * @return
	 */
	public static int getState() {
		return platformRunningState;
	}
	
	private static int	SERVER_STATUS	= SERVER_STATUS_PENDING;
	// 系统是否以Daemon方式运行。默认以Daemon方式运行
	private static boolean	isDaemon	= true;
	/**
	 * Capacity of the bounded task queue: once 1000 strings are waiting, put blocks and offer
	 * fails until one is taken.
	 */
	static final int FILE_QUEUE_SIZE = 1000;
	// 任务队列。
	private static BlockingQueue<String> taskQueue = null;
	
	/**
	 * Covers the raw Class and Constructor types used for reflective service loading.
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void SERVER_START(){
		// Being synchronized, together with this check, makes the call do nothing unless status is
		// PENDING, so a second call while starting or started has no effect.
		if(SERVER_STATUS!=SERVER_STATUS_PENDING)return;
		long serverStart = System.currentTimeMillis();
		// A fresh queue is created on every start, so anything left in a previous queue is no
		// longer reachable through getTaskQueue.
		taskQueue = new ArrayBlockingQueue<String>(FILE_QUEUE_SIZE);
		// Set before the configuration is read, so checkStart reports "starting" to callers during
		// the rest of this method.
		SERVER_STATUS = SERVER_STATUS_STARTING;
		log.info("YacusServer starting..");
		String configFile = System.getProperty("yacus_config");
		if(configFile==null){
			log.warning("YacusServer 启动失败 ：请为 KingleFilter 配置参数 yacus_config 路径");
			return;
		}
		threadPool = new SystemThreadPool(isDaemon);
		properties = new Hashtable<String,Object>();
		ssoProperties = new Hashtable<String,Object>();
		
		Element conf = null;
		try {
			conf = Documents.newDocument(new FileInputStream(configFile)).getDocumentElement();
			config = conf;
		} catch (Throwable e) {
			log.warning("YacusServer 启动失败 ：配置文件解析错误！");
			log.warning(configFile);
			e.printStackTrace();
			return;
		}
		
		// 获取临时目录。
		String tempDir = conf.getAttribute("temp-dir");
		if(tempDir!=null){
			try{
				File file = new File(tempDir);
				// The temp directory is deleted as a whole tree and then recreated, so none of its
				// files survive a restart.
				Files.deleteTree(file);
				file.mkdirs();
				temp_dir = file.getCanonicalPath();
			}catch(IOException e){
				log.warning("YacusServer temp-dir 路径设置错误 ："+e.toString());
				log.warning(configFile);
			}
		}
		
		Element ele = null;
		Element initProperties =null;
		//初始化参数
		if((ele=Documents.getElement(conf,"init-properties"))!=null){
			initProperties =ele;
		}

		socialConfig = Documents.getElement(conf, "social-properties");
		redisConfig = Documents.getElement(conf, "rediscache");
		// Copies proxy attributes into the JVM-wide http proxy system properties, which every HTTP
		// connection in the process then uses.
		if((ele=Documents.getElement(conf,"proxy"))!=null){
			System.setProperty("http.proxySet","true");
			testAndaddProperty(ele,"host","http.proxyHost");
			testAndaddProperty(ele,"port","http.proxyPort");
			testAndaddProperty(ele,"type","http.proxyType");
			testAndaddProperty(ele,"username","http.proxyUser");
			testAndaddProperty(ele,"password","http.proxyPassword");
			testAndaddProperty(ele,"rule","http.nonProxyHost");
		}
		
		// The mere presence of a rediscache element, even an empty one, selects Redis; otherwise
		// an in-memory LRU cache sized 100000 is used.
		if(redisConfig!=null){
			cacheProvider = new RedisCacheProvider();
		}else{
			cacheProvider = new LruCacheProvider(100000);
		}

		if(initProperties!=null){
			initParamMap(initProperties, properties);
			
			// The lookup finds doc-config because initParamMap stores each non-init-param child as
			// an Element under its tag name.
			Element docConfig = (Element)KingleSystem.getProperty("doc-config");
			if(docConfig!=null){
				System.out.println(docConfig.toString());
				DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration();
				String officePortParam = Strings.getString(docConfig.getAttribute(PARAMETER_OFFICE_PORT), null);
		        if (officePortParam != null) {
		            // Integer.parseInt throws NumberFormatException for a non-numeric port, and
		            // nothing here catches it, so it propagates out of SERVER_START.
		            configuration.setPortNumber(Integer.parseInt(officePortParam));
		        }
		        String officeHomeParam = Strings.getString(docConfig.getAttribute(PARAMETER_OFFICE_HOME), null);
		        if (officeHomeParam != null) {
		            configuration.setOfficeHome(officeHomeParam);
		        }
		        String officeProfileParam = Strings.getString(docConfig.getAttribute(PARAMETER_OFFICE_PROFILE), null);
		        if (officeProfileParam != null) {
		            configuration.setTemplateProfileDir(new File(getTempDirectory()));
		        }
		        // Timeouts are in milliseconds: 1000*60*5 = 300000, or 5 minutes, per conversion
		        // task, and 1000*60*60*24 = 86400000, or 24 hours, waiting in the queue.
		        configuration.setTaskExecutionTimeout(1000 * 60 * 5);
		        configuration.setTaskQueueTimeout(1000 * 60 * 60 * 24);
		        // Only built here; the office process is started near the end of SERVER_START,
		        // after status becomes STARTED.
		        officeManager = configuration.buildOfficeManager();
		        documentConverter = new OfficeDocumentConverter(officeManager);
			}
		}

		Element debug = Documents.getElement(conf, "state");
		if(debug != null){
			try {
				// For example value="10" gives 10, while a missing or non-numeric value throws and
				// sets the state back to 30.
				platformRunningState = Integer.parseInt(debug.getAttribute("value"));
			} catch (Exception e) {
				platformRunningState = 30;
			}
		}
		
		if((ele=Documents.getElement(conf,"easy-connection"))!=null){
			try {
				// Errors in building or loading the pool are wrapped in RuntimeException and
				// propagate out of SERVER_START, so the later steps do not run.
				sourceManager = new DataSourceManager(ele);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("连接池启动失败!", e);
			}
			try {
				sourceManager.loadApplicationDB();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("应用连接池载入失败!", e);
			}
		}
		
		if ((ele=Documents.getElement(conf, "nosql-connection")) !=null) {
			try {
				nosqlSourceManager = new DataSourceManager(ele);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("NOSQL连接池启动失败!", e);
			}
		}
		
		
		ele = Documents.getElement(conf, "system-event-config");
		// Called even when the element is absent, in which case null is passed.
		SystemEvent.initialize(ele);
		
		

		//系统配置
		if((ele=Documents.getElement(conf,"application-config"))!=null){
			// Under the DOM API an absent attribute reads as an empty string, and that empty
			// string replaces the default.
			applicationTitle = ele.getAttribute("title");
			applicationLogo = ele.getAttribute("logo");
		}
		
		//sso
		if((ele=Documents.getElement(conf,"sso"))!=null){
			initParamMap(ele, ssoProperties);

		}
		
		//登陆
		if((ele=Documents.getElement(conf,"login-config"))!=null){
			systemType = ele.getAttribute("system-type");
			if(systemType==null)systemType="normal";
			authType = ele.getAttribute("auth-type");
			authenticationHandler = ele.getAttribute("authentication-handler");
			authServer = ele.getAttribute("auth-server");
			authUrl = ele.getAttribute("auth-url");
			userString = ele.getAttribute("user-string");

		}
		// 报表插件配置信息
		if((ele=Documents.getElement(conf,"report_property"))!=null){
			if (ele.hasAttribute("value")) {
				reportProperty = ele.getAttribute("value");
			}
		}
		
		if((ele=Documents.getElement(conf,"session-config"))!=null){
			// The default class is used unless session-context names another one. The class needs
			// a public no-arg constructor and must be a SessionContext.
			String context = "com.evdedex.core.SessionContext";
			if(ele.hasAttribute("session-context"))context = ele.getAttribute("session-context");
			try {
				sessionContext = (SessionContext)Class.forName(context).newInstance();
				sessionContext.init(ele.getAttribute("session-domain"),ele.getAttribute("session-connection"));
			} catch (Exception e) {
				log.severe("session context initialize failed !");
				sessionContext = null;
			}
			// Runs after the catch; if creation or init failed sessionContext is null and not started.
			if(sessionContext != null)sessionContext.__start();
			log.info("session-domain : " + ele.getAttribute("session-domain"));
		}

		//初始化服务类
		if((ele=Documents.getElement(conf,"service-config"))!=null){
			// getElementsByTagName searches all descendants, not only direct children, so nested
			// service elements are counted and loaded too.
			NodeList list = ele.getElementsByTagName("service");
			services = new KingleService[list.getLength()];
			HashSet<String> singles = new HashSet<String>();
			for(int i=0;i<services.length;i++){
				Element el = (Element)list.item(i);
				ClassLoader loader = KingleSystem.class.getClassLoader();
				String serviceName = el.getAttribute("name");
				// A repeated service name stops the loading with IllegalStateException.
				if(!singles.add(serviceName)){
					throw new IllegalStateException("服务启动错误!"
							+" : 服务名["+serviceName+"]已存在");
				}
				
				// A non-empty classpath attribute gives this service its own URLClassLoader whose
				// parent is this class's loader. The parent is therefore consulted first, and the
				// URL is searched only for classes the parent cannot find.
				if(Strings.getString(el.getAttribute("classpath"), null)!=null){
					try{
						loader = URLClassLoader.newInstance(
								new URL[]{new URL(el.getAttribute("classpath"))}, loader);
					}catch(Exception e){
						log.log(Level.SEVERE,
								"服务载入错误 [" + serviceName + "]:classpath 处理错误,"
								+ el.getAttribute("classpath"), e);
						throw new IllegalStateException("服务载入错误 ["
								+ serviceName + "]:classpath 处理错误,"
								+ el.getAttribute("classpath"));
					}
				}
				try{
					Class clazz = loader.loadClass(el.getAttribute("class"));
					Constructor[] cs = clazz.getConstructors();
					Map<String, Object> param = new HashMap<String, Object>();
					initParamMap(el, param);
					KingleService service = null;
					// Prefers a public constructor taking a single java.util.Map and passes it
					// this service's init-param values and child elements; if there is none, the
					// public no-arg constructor is used through newInstance.
					for(int j=0;j<cs.length;j++){
						Class[] pts = cs[j].getParameterTypes();
						if(pts.length==1 && "java.util.Map".equals(pts[0].getName())){
							service = (KingleService)cs[j].newInstance(param);
						}
					}
					if(service==null)service = (KingleService)clazz.newInstance();
					service.setServiceName(serviceName);
					// Each service is started before the next class is loaded, and it is stored
					// only after __start returns. While a service starts, getService can find only
					// the services started before it.
					service.__start();
					services[i] = service;
				}catch(ClassNotFoundException e){
					log.log(Level.SEVERE, "服务载入错误 [" + serviceName
							+ "]:无法找到类文件" + el.getAttribute("class"), e);
					throw new IllegalStateException("服务载入错误 ["
							+ serviceName + "]:无法找到类文件"
							+ el.getAttribute("class"));
				}catch(InstantiationException e){
					log.log(Level.SEVERE, "服务载入错误 [" + serviceName
							+ "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"), e);
					throw new IllegalStateException("服务载入错误 ["
							+ serviceName + "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"));
				}catch(IllegalAccessException e){
					log.log(Level.SEVERE, "服务载入错误 [" + serviceName
							+ "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"), e);
					throw new IllegalStateException("服务载入错误 ["
							+ serviceName + "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"));
				}catch(InvocationTargetException e){
					log.log(Level.SEVERE, "服务载入错误 [" + serviceName
							+ "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"), e);
					throw new IllegalStateException("服务载入错误 ["
							+ serviceName + "]:类文件初始化错误,请检查接口方法.() or (Map) or (Element)"
							+ el.getAttribute("class"));
				}
			}
		}
		log.info("YacusServer init wasted in "
				+ (System.currentTimeMillis() - serverStart) + " millis");
		// STARTED is set before the office manager starts and before the SERVER_START event fires,
		// so listeners of that event pass checkStart.
		SERVER_STATUS = SERVER_STATUS_STARTED;
		
		if(officeManager != null){
			try {
				// A failure to start the office process is only printed; the server still counts
				// as started.
				officeManager.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		SystemEvent.fire("SERVER_START");
	}

	public static String getAuthType() {
		return authType;
	}

	/**
	 * Sets the system property only when the attribute is present, so missing attributes leave any
	 * existing value unchanged.
	 */
	private static void testAndaddProperty(Element proxy,String name,String propertyName){
		if(proxy.hasAttribute(name))System.setProperty(propertyName,proxy.getAttribute(name));
	}
	
	public static String getSystemType() {
		return systemType;
	}

	public static BlockingQueue<String> getTaskQueue() {
		return taskQueue;
	}

	/**
	 * The queue set here is replaced by the next SERVER_START, which always creates a new one.
	 */
	public static void setTaskQueue(BlockingQueue<String> taskQueue) {
		KingleSystem.taskQueue = taskQueue;
	}

	public static String getApplicationTitle() {
		return applicationTitle;
	}

	public static Element getSocialConfig() {
		return socialConfig;
	}
	/**
	 * 用于获取Cache提供商。
	 * @return
	 */
	public static CacheProvider getCacheProvider() {
		return cacheProvider;
	}

	public static String getApplicationLogo() {
		return applicationLogo;
	}

	public static String getAuthenticationHandler() {
		return authenticationHandler;
	}

	public static String getAuthServer() {
		return authServer;
	}

	public static String getAuthUrl() {
		return authUrl;
	}

	public static String getUserString() {
		return userString;
	}
	
	/**
	 * Throws for PENDING or STARTING and returns normally only when status is STARTED.
	 */
	public static void checkStart(){
		if(SERVER_STATUS == SERVER_STATUS_PENDING)
			throw new IllegalStateException("KingleServer 尚未启动.");
		if(SERVER_STATUS == SERVER_STATUS_STARTING)
			throw new IllegalStateException("KingleServer 服务正在启动..请稍候再试");
	}
	
	public synchronized static void SERVER_STOP(){
		// Runs only from STARTED and sets status back to PENDING at the end, so SERVER_START can
		// run again afterwards.
		if(SERVER_STATUS!=SERVER_STATUS_STARTED)return;
		log.info("YacusServer stoping");
		SystemEvent.fire("BEFORE_SERVER_STOP");
		// Goes from last to first, so each service stops before the services that were started
		// ahead of it.
		for(int i=services.length-1;i>=0;i--){
			services[i].__stop();
		}
		services = new KingleService[0];
		if(sessionContext != null)sessionContext.__stop();
		threadPool.shutdown();
		ssoProperties = null;
		properties = null;
		temp_dir = null;
        if(officeManager != null)officeManager.stop();
		log.info("YacusServer shutdown");
		SystemEvent.fire("SERVER_STOP");
		SERVER_STATUS = SERVER_STATUS_PENDING;
	}
	
	/**
	 * Names are returned in start order, in a new array on each call.
	 */
	public static String[] getServiceNames(){
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<services.length;i++){
			list.add(services[i].getServiceName());
		}
		String[] names = new String[list.size()];
		list.toArray(names);
		return names;
	}
	
	/**
	 * Linear search that returns null when no service matches. A null name throws
	 * NullPointerException from name.equals, unless there are no services.
	 */
	public static KingleService getService(String name){
		for(int i=0;i<services.length;i++){
			if(name.equals(services[i].getServiceName())){
				return services[i];
			}
		}
		return null;
	}
	
	public static String getTempDirectory(){
		if(temp_dir == null)return Files.TEMP_DIR;
		return temp_dir;
	}
	
	/**
	 * Quietly ignores a null task, and any task submitted while no pool exists.
	 */
	public static void execute(Runnable r) {
		if (r != null && threadPool != null) {
			threadPool.execute(r);
		}
	}
	
	/**
	 * When no easy-connection element configured a manager, or before start, this creates a
	 * default DataSourceManager and keeps it in the field for later calls.
	 */
	public static DataSourceManager getDataSourceManager() {
		if(sourceManager==null){
			try {
				sourceManager = new DataSourceManager();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("连接池启动失败!", e);
			}
		}
		if(sourceManager==null){
			throw new IllegalStateException("数据库连接池尚未初始化");
		}
		return sourceManager;
	}
	
	public static DataSourceManager getNoSQLDataSourceManager() {
		if (nosqlSourceManager == null) {
			try {
				nosqlSourceManager = new DataSourceManager();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("连接池启动失败!", e);
			}
		}
		if (nosqlSourceManager == null) {
			throw new IllegalStateException("数据库连接池尚未初始化");
		}
		return nosqlSourceManager;
	}
	
	/**
	 * 获取指定名称的数据库连接
	 * @param name
	 * @return
	 * @throws SQLException
	 */
	public static EasyConnection getConnection(String name) throws SQLException{
		// Goes through ConnectionManager.currentManager() rather than reading sourceManager
		// directly.
		return ConnectionManager.currentManager().getConnection(name);
	}

	/**
	 * Unlike getDataSourceManager, this never creates a manager and throws until one exists.
	 */
	public static String[] getConnectionNames() {
		if(sourceManager==null){
			throw new IllegalStateException("数据库连接池尚未初始化");
		}
		return sourceManager.getConnectionNames();
	}

	public static HashMap<String,String> getConnectionTypes(){
		if(sourceManager==null){
			throw new IllegalStateException("数据库连接池尚未初始化");
		}
		return sourceManager.getConnectionTypes();
	}

	public static SessionContext getSessionContext(){
		return sessionContext;
	}

	public static Object getProperty(String key) {
		return getProperty(key,null);
	}
	
	/**
	 * 获取应用的属性配置
	 * @param key
	 * @param def
	 * @return
	 */
	public static Object getProperty(String key, Object def) {
		// properties is null outside a started server, and Hashtable rejects null keys, so this
		// throws in either case. A missing key returns def.
		Object o = properties.get(key);
		return  o == null ? def : o;
	}
	
	public static Object getSSOProperty(String key) {
		return getSSOProperty(key,null);
	}
	
	/**
	 * 获取单点登陆的属性配置
	 * @param key
	 * @param def
	 * @return
	 */
	public static Object getSSOProperty(String key,Object def){
		Object o = ssoProperties.get(key);
		return o == null ? def : o;
	}

	public static String getReportProperty() {
		return reportProperty;
	}
	public static Element getRedisCacheConfig() {
		return redisConfig;
	}
	/**
	 * The pool starts as soon as it is constructed and is stopped only through shutdown.
	 */
	private static final class SystemThreadPool extends ThreadPool{
		private SystemThreadPool(boolean daemon) {
			super(daemon);
			startPool();
		}
		private void shutdown(){
			stopPool();
		}
	}
	@SuppressWarnings("static-access")
	private static final void initParamMap(Element e,Map<String,Object> map){
		NodeList list = e.getChildNodes();
		int len = list.getLength();
		for(int i=0;i<len;i++){
			if(list.item(i) instanceof Element){
				Element element = (Element)list.item(i);
				if("init-param".equals(element.getTagName())){
					map.put(element.getAttribute("name"),element.getAttribute("value"));
				}else{
					map.put(element.getTagName(),element);
				}
			}
			
		}
	}

    /**
     * Null unless init-properties contains a doc-config element.
     */
    public static OfficeManager getOfficeManager() {
        return officeManager;
    }

    public static OfficeDocumentConverter getDocumentConverter() {
        return documentConverter;
    }
	
	
}
