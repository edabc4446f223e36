/*
 * Builds data sources from JNDI References. For SQL, createDataSource sorts the reference's
 * addresses into known settings and pass-through driver properties. If no factory is named, it
 * falls back to the DBCP BasicDataSourceFactory. loadDataSource then rebuilds a Reference for that
 * factory, can load drivers from a configured directory, and picks a database-specific
 * ConnectionFactory subclass when one can be found. The NoSQL path turns addresses into MongoDB
 * client options or a Jedis pool config. Name mappings from eNameMapped are kept in a static map
 * per source name and read by getConnectionMap.
 */
package com.evdedex.sql;

import com.mongodb.MongoClientOptions;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.evdedex.EasyConnection;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 根据对象的引用地址构建一个数据源。
 */
public final class DataSourceFactory implements ObjectFactory {
	private static final Logger log = Logger.getLogger("com.evdedex.connection");

	/**
	 * Static, so every factory instance shares it. Writes happen in createDataSource, which
	 * synchronizes on the instance; getConnectionMap reads without locking.
	 */
	private static HashMap<String, HashMap> nameMappedHash = new HashMap<String, HashMap>();

	/** 在J2EE环境中利用此方法根据一个Ref对象加载一个数据源管理器。 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		Reference ref = (Reference) obj;
		// name must not be null, because its text becomes the data source name.
		return createDataSource(ref, name.toString());
	}

	synchronized GenericDataSource createDataSource(Reference ref, String name) throws Exception {
		String className = ref.getClassName();
		// Any other class name yields null and no source is built.
		if (!className.equals("javax.sql.DataSource")) {
			return null;
		}
		String eDriverFactory = null; // 连接工厂类
		String driverClassName = null; // 驱动类
		String eDriverType = null; // 提供给eDriverFactory的类型，一般为javax.sql.DataSource
		String eDriverPath = null; // 扩展驱动的路径
		String eSimpleType = null; // 简单的数据库类型标注名
		HashMap<String, String> nameMapped = new HashMap<String, String>(); // 全体扩张参数
        HashMap<String, RefAddr> chainList = new HashMap<String, RefAddr>(); // 所有的配置参数
		// Addresses are matched by type. A later address of the same type overwrites an earlier
		// one.
		Enumeration<RefAddr> em = ref.getAll();
		while (em.hasMoreElements()) {
			RefAddr st = em.nextElement();
			String key = st.getType();
			if ("eSimpleType".equals(key)) {
				eSimpleType = st.getContent().toString();
			} else if ("eDriverFactory".equals(key)) {
				eDriverFactory = st.getContent().toString();
			} else if ("driverClassName".equals(key)) {
				driverClassName = st.getContent().toString();
			} else if ("eDriverType".equals(key)) {
				eDriverType = st.getContent().toString();
			} else if ("eDriverPath".equals(key)) {
				eDriverPath = st.getContent().toString();
			} else if ("eNameMapped".equals(key)) {
				// The format is "key=value" pairs separated by ';'. For example, "A=S1;B=S2" maps
				// A to S1 and B to S2. Each pair splits at its first '=', so a value may contain
				// '='. A pair with no '=' gives indexOf -1, and substring then throws.
				String[] content = st.getContent().toString().split(";");
				for (int i = 0; i < content.length; i++) {
					String tk = content[i];
					int index = tk.indexOf("=");
					nameMapped.put(tk.substring(0, index), tk.substring(index + 1));
				}
				// Stored under the source name before the source is built, so the mapping stays
				// even if loading fails.
				nameMappedHash.put(name, nameMapped);
			} else {
				// Every unrecognised key is passed on unchanged as a property of the driver
				// factory.
				chainList.put(key, st);
			}
		}

		// 动态拥有扩张连接池功能
		if (eDriverFactory == null) {
			// Falling back to DBCP needs driverClassName. When eDriverFactory is given,
			// driverClassName is not added to chainList.
			if (driverClassName == null) {
				throw new IllegalArgumentException("当选择随机连接池时,必须提供 driverClassName 参数");
			} else {
				eDriverFactory = "org.apache.commons.dbcp.BasicDataSourceFactory";
				// Adds driverClassName back, since it was taken out of the addresses above, and
				// turns on accessToUnderlyingConnectionAllowed as DBCP properties.
				chainList.put("driverClassName", new StringRefAddr("driverClassName", driverClassName));
				chainList.put("accessToUnderlyingConnectionAllowed",
						new StringRefAddr("accessToUnderlyingConnectionAllowed", "true"));
				eDriverType = "javax.sql.DataSource";
			}
		}
		return loadDataSource(ref, name, nameMapped, chainList, eDriverFactory, driverClassName, eDriverType,
				eDriverPath, eSimpleType);
	}

	synchronized GenericDataSource loadDataSource(Reference ref, String name, HashMap<String, String> nameMapped,
			HashMap<String, RefAddr> chainList, String eDriverFactory, String driverClassName, String eDriverType,
			String eDriverPath, String eSimpleType) throws Exception {
		RefAddr[] addrs = new RefAddr[chainList.size()];
		chainList.values().toArray(addrs);
		// Replaces the incoming reference with one of class eDriverType whose factory is
		// eDriverFactory. It carries only the pass-through addresses, not the settings this class
		// consumed.
		ref = new Reference(eDriverType, eDriverFactory, null);
		for (int i = 0; i < addrs.length; i++) {
			ref.add(addrs[i]);
		}
		ClassLoader loader = getClass().getClassLoader();
		// ===============================================================
		// 通过配置产生驱动加载器获取对应连接工厂
		// ===============================================================
		if (eDriverPath != null) {
			// getDriverPath returns null for a missing directory, which is reported here.
			// Otherwise a DriverLoader wraps the URLs, with this class's loader as its parent.
			URL[] urls = getDriverPath(eDriverPath);
			if (urls == null) {
				throw new IllegalArgumentException("扩展驱动路径配置错误,请查看目录 :" + eDriverPath);
			} else {
				loader = new DriverLoader(urls, loader);
			}
		}
		// 查找对应数据库类型的数据工厂,Factory
		int type = SQLUtils.getBaseType(eSimpleType);
		String cn = EasyConnection.TYPE_TO_NAME[type];
		ConnectionFactory cf;
		if (type != EasyConnection.UNKNOWN && loader.getResource("com/evdedex/sql/Factory" + cn + ".class") != null) {
			cf = (ConnectionFactory) loader.loadClass("com.evdedex.sql.Factory" + cn).newInstance();
		} else {
			cf = new ConnectionFactory();
		}
		// ConnectionFactory loads eDriverFactory through the class loader of whichever factory
		// class was chosen here.
		GenericDataSource gds = cf.getDataSource(eDriverFactory, ref, type, name, nameMapped);
		log.info("已注册一个连接器 name=" + name + ";type=" + EasyConnection.TYPE_TO_NAME[type] + "(" + eSimpleType + ")");
		return gds;
	}

	// 连接NOSQL
	synchronized NoSQLDataSource createNoSQLDataSource(Reference ref, String name) throws Exception {
		String eSimpleType = null; // 简单的noSql类型标注名
		String noSqlDB = null;// 数据库名
		String noSqlURL = null; // noSqlURL
		String noSqlPort = null; // noSqlPort
		String userName = null;// 用户名
		String password = null; // password
		HashMap<String, String> nameMapped = new HashMap<String, String>(); // 全体扩张参数
		HashMap<String, String> paramList = new HashMap<String, String>(); // 所有的配置参数
		Enumeration<RefAddr> em = ref.getAll();
		while (em.hasMoreElements()) {
			RefAddr st = em.nextElement();
			String key = st.getType();
			if ("eSimpleType".equals(key)) {
				eSimpleType = st.getContent().toString();
			} else if ("url".equals(key)) {
				noSqlURL = st.getContent().toString();
			} else if ("port".equals(key)) {
				noSqlPort = st.getContent().toString();
			} else if ("dbName".equals(key)) {
				noSqlDB = st.getContent().toString();
			} else if ("userName".equals(key)) {
				userName = st.getContent().toString();
			} else if ("passWord".equals(key)) {
				password = st.getContent().toString();
			} else {
				// Unrecognised keys become option strings, read by the MongoDB or Redis loader
				// below.
				paramList.put(key, st.getContent().toString());
			}
		}
		if (eSimpleType.equals("mongodb")) {
			return loadMongodbSource(name, nameMapped, paramList, noSqlURL, noSqlPort, noSqlDB, userName, password);
		}
		// Redis
		return loadRedisSource(name, nameMapped, paramList, noSqlURL, noSqlPort, noSqlDB, password);
	}

	// Mongodb
	synchronized NoSQLDataSource loadMongodbSource(String name, HashMap<String, String> nameMapped,
			HashMap<String, String> chainList, String noSqlURL, String noSqlPort, String noSqlDB, String userName,
			String password) throws Exception {

		MongoClientOptions.Builder builder = new MongoClientOptions.Builder();

		// Each known key sets one builder option, and unknown keys are ignored. A boolean is true
		// only for the exact text "true". A numeric value that fails to parse throws
		// NumberFormatException.
		for (String key : chainList.keySet()) {
			if (key.equals("socketKeepAlive")) {
				builder.socketKeepAlive(chainList.get(key).equals("true"));
			}
			if (key.equals("sslEnabled")) {
				builder.sslEnabled(chainList.get(key).equals("true"));
			}
			if (key.equals("sslInvalidHostNameAllowed")) {
				builder.sslInvalidHostNameAllowed(chainList.get(key).equals("true"));
			}
			if (key.equals("alwaysUseMBeans")) {
				builder.alwaysUseMBeans(chainList.get(key).equals("true"));
			}
			if (key.equals("connectTimeout")) {
				builder.connectTimeout(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("socketTimeout")) {
				builder.socketTimeout(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("maxWaitTime")) {
				builder.maxWaitTime(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("minConnectionsPerHost")) {
				builder.minConnectionsPerHost(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("maxConnectionLifeTime")) {
				builder.maxConnectionLifeTime(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("maxConnectionIdleTime")) {
				builder.maxConnectionIdleTime(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("serverSelectionTimeout")) {
				builder.serverSelectionTimeout(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("threadsAllowedToBlockForConnectionMultiplier")) {
				builder.threadsAllowedToBlockForConnectionMultiplier(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("heartbeatFrequency")) {
				builder.heartbeatFrequency(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("minHeartbeatFrequency")) {
				builder.minHeartbeatFrequency(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("heartbeatConnectTimeout")) {
				builder.heartbeatConnectTimeout(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("heartbeatSocketTimeout")) {
				builder.heartbeatSocketTimeout(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("localThreshold")) {
				builder.localThreshold(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("readPreference")) {
				// ReadPreference and WriteConcern are looked up by name. ReadConcernLevel.valueOf
				// is an enum lookup that needs the exact constant name.
				builder.readPreference(ReadPreference.valueOf(chainList.get(key)));
			}
			if (key.equals("writeConcern")) {
				builder.writeConcern(WriteConcern.valueOf(chainList.get(key)));
			}
			if (key.equals("readConcern")) {
				builder.readConcern(new ReadConcern(ReadConcernLevel.valueOf(chainList.get(key))));
			}
		}

		MongoClientOptions options = builder.build();
		// Connects to a single server. The port text must parse as an int.
		ServerAddress serverAddress = new ServerAddress(noSqlURL, Integer.parseInt(noSqlPort));
		ArrayList<ServerAddress> addrs = new ArrayList<>();
		addrs.add(serverAddress);
		// Passes 1 as the type argument, where the Redis path passes 2.
		NoSQLDataSource gds = new NoSQLDataSource(name, 1, nameMapped, addrs, options, userName,
				password, noSqlDB);
		log.info("已注册一个连接器 name=" + name + ";type=" + "Mongodb");
		return gds;
	}

	// Redis
	synchronized NoSQLDataSource loadRedisSource(String name, HashMap<String, String> nameMapped,
			HashMap<String, String> chainList, String noSqlURL, String noSqlPort, String noSqlDB, String password)
			throws Exception {
		// These pool defaults apply unless chainList overrides them with maxTotal, maxIdle,
		// maxWaitMillis or testOnBorrow.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(1000);
		config.setMaxIdle(10);
		config.setMaxWaitMillis(1000);
		config.setTestOnBorrow(false);
		for (String key : chainList.keySet()) {
			if (key.equals("maxTotal")) {
				config.setMaxTotal(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("maxIdle")) {
				config.setMaxIdle(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("maxWaitMillis")) {
				config.setMaxWaitMillis(Integer.parseInt(chainList.get(key)));
			}
			if (key.equals("testOnBorrow")) {
				config.setTestOnBorrow(chainList.get(key).equals("true"));
			}
		}
		// The port must parse as an int. noSqlDB is not passed to the Redis source.
		int port = Integer.parseInt(noSqlPort);
		NoSQLDataSource gds = new NoSQLDataSource(name, 2, nameMapped, noSqlURL, port, password,
				config);
		log.info("已注册一个连接器 name=" + name + ";type=" + "Redis");
		return gds;
	}

	// 驱动加载
	private static URL[] getDriverPath(String path) {
		// Tries the path as given first, then the same path under the kingle.driver.root system
		// property.
		File driverRoot = new File(path);
		if (!driverRoot.exists()) {
			driverRoot = new File(System.getProperty("kingle.driver.root") + File.separatorChar + path);
		}
		if (!driverRoot.exists()) {
			return null;
		}
		ArrayList<URL> list = new ArrayList<URL>();
		// Takes only direct children whose canonical path ends in "classes" or ".jar", without
		// recursing. If the path is a file, listFiles returns null; the exception that follows is
		// caught and yields null. An empty directory yields an empty URL array.
		File[] files = driverRoot.listFiles();
		try {
			for (int i = 0; i < files.length; i++) {
				path = files[i].getCanonicalPath();
				if (path.endsWith("classes") || path.endsWith(".jar")) {
					list.add(files[i].toURI().toURL());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		URL[] urls = new URL[list.size()];
		list.toArray(urls);
		return urls;
	}

	// ======================================================================
	// 映射别名处理
	// ======================================================================

	public static String getConnectionMap(String name) {
		// Looks up the mapping only under the source's own name, and upper-cases the result. For
		// example, source "ORDERS" with eNameMapped "ORDERS=sales" gives "SALES", and an unmapped
		// source "db" gives "DB".
		String schemaString = name;
		if (nameMappedHash.containsKey(name)) {
			// 此处有配置则确给定的值
			HashMap newMap = nameMappedHash.get(name);
			if (newMap.containsKey(name)) {
				schemaString = (String) newMap.get(name);
				schemaString = schemaString.toUpperCase();
			} else {
				schemaString = name.toUpperCase();
			}
		} else {
			schemaString = name.toUpperCase();
		}
		return schemaString;
	}
}
