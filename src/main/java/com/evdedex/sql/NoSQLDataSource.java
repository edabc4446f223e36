/*
 * Holds either a MongoDB client or a Redis connection pool, depending on which constructor built
 * it, and offers the same alias and name-map lookups as the JDBC source. The Mongo constructor
 * logs in with SCRAM-SHA-1 credentials against dbName when a user is given, otherwise it connects
 * without credentials. The Redis constructor builds a JedisPool from host, port and pool config.
 * Only the accessor that matches the constructor used has a client to work with.
 */
package com.evdedex.sql;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class NoSQLDataSource implements ConnectionTool {

	private final String name;
	private final int simpleType;
	private final HashSet<String> aliases;
	private Map nameMap;
	private ArrayList<ServerAddress> addrs;
	private MongoClientOptions options;
	private String dbName;
	private String redisUrl;
	private int redisPort;
	String user="";
	String password="";
	JedisPoolConfig config;
	MongoClient mongoClient;
	private JedisPool jedisPool =null;
	
	NoSQLDataSource(String name, int type, Map nameMap, ArrayList<ServerAddress> addrs, MongoClientOptions options,String user,String password,String dbName) {
		aliases = new HashSet<String>();
		this.name = name;
		this.simpleType = type;
		this.nameMap = nameMap;
		this.dbName=dbName;
		this.options = options;
		this.addrs=addrs;
		this.user=user;
		this.password=password;
		// Without a configured user the client connects without logging in.
		if(user==null){
			mongoClient = new MongoClient(addrs, options);
			return;
		}
		// With a non-null user the password must be non-null too, since it is turned into a char
		// array here.
		MongoCredential credential=MongoCredential.createScramSha1Credential(user, dbName, password.toCharArray());
		ArrayList<MongoCredential> credentials = new ArrayList<MongoCredential>();
		credentials.add(credential);
		mongoClient = new MongoClient(
				addrs,
				credentials, options);
	}

	NoSQLDataSource(String name, int type, Map nameMap, String url, int port,String password,JedisPoolConfig config) {
		aliases = new HashSet<String>();
		this.name = name;
		this.simpleType = type;
		this.nameMap = nameMap;
		this.redisPort=port;
		this.redisUrl=url;
		this.password=password;
		this.config=config;
		// Each Redis source builds its own pool from its own url, port and config.
		if(jedisPool==null){
			jedisPool = new JedisPool(config,url, port);
		}
		
	}

	/**
	 * The name given selects the database to open, separate from dbName, which is only used for
	 * the credentials.
	 */
	DB getMongoDB(String name){
		return mongoClient.getDB(name);
	}
	

	/**
	 * Synchronized on the instance, so borrows from the pool happen one at a time; each borrowed
	 * Jedis is authenticated with the stored password before it is handed out.
	 */
	public synchronized Jedis getJedis(){
		Jedis jedis=null;
		
		jedis=jedisPool.getResource();
		jedis.auth(this.password);
		return jedis;
	}

	
	public int getType() {
		return simpleType;
	}

	public String parseObjectName(String name) {
		// Falls back to the name itself when the map has no entry.
		String rename = (String)nameMap.get(name);
		if(rename!=null) return rename;
		return name;
	}

	public boolean containsAlias(String name) {
		// The source's own name matches case-insensitively, aliases only exactly.
		if (this.name.equalsIgnoreCase(name))
			return true;
		return aliases.contains(name);
	}

	void addAliasName(String name) {
		aliases.add(name);
	}

	public String getConnectionName() {
		return name;
	}
}
