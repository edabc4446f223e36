/*
 * Global static switches for debug runs. Each Debuge method overwrites several flags at once, so
 * whichever was called last decides the values.
 */
package com.drariria.rdpserver.common;

/**
 * Debug调试类:控制几个全局的默认属性
 * */

public class DebugConfig {

	public static boolean NODB_DEBUG = false; //是否不使用数据库进行调试
	public static boolean RDPClient_DEBUG = false; //控制RDPClient是否打开
	public static boolean RDPService_Debug = true; //控制RDPService是否打开
	public static boolean SystemExit = false; //程序中断之后，JVM是否退出

	/**
	 * 只调试RDPService
	 */
	public static void DebugeService() {
		NODB_DEBUG = true;
		RDPService_Debug = true;
		SystemExit = false;

	}


	/**
	 * 只调试RDPClient
	 */
	public static void DebugeClient() {
		// Leaves RDPClient_DEBUG as it was; of the three modes, only DebugeServiceWithClient sets
		// it to true.
		NODB_DEBUG = true;
		RDPService_Debug = false;
		SystemExit = true;

	}



	/**
	 * 同时运行RDPService和RDPClient
	 */
	public static void DebugeServiceWithClient() {
		NODB_DEBUG = true;
		RDPService_Debug = true;
		SystemExit = true;
		RDPClient_DEBUG = true;

	}

}
