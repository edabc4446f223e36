package com.evdedex.map;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class ADSLRestart {

  public static void main(String[] args){
  	//非集成的连接，只负责重新拨号，IP改变时打印提示然后结束
  	
    HttpClient   hc   =   new   HttpClient();  
    //设定路由器地址、帐号、密码
    String ip = System.getProperty("router.ip", "127.0.0.1");
    String port = "80";
    String username = "admin";
    String password = "<password>";
    //验证方式，D-Link就用这个Realm
    String realm = "DI-624+A";
    
    hc.getState().setCredentials(new AuthScope(ip,Integer.parseInt(port),realm),   
    new   UsernamePasswordCredentials(username,   password));   
    List   authPrefs   =   new   ArrayList(3); 
    authPrefs.add(AuthPolicy.BASIC); 
    authPrefs.add(AuthPolicy.NTLM);
    authPrefs.add(AuthPolicy.DIGEST); 

    // Schemes are tried in list order: Basic first, then NTLM, then Digest.
    hc.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs); 
    
    while(true){
    	try {
    		//先重播号
        System.out.println("重新拨号");
        GetMethod hm = new GetMethod("http://" + ip + "/cgi-bin/dial?rc=@&A=H0&rd=status");
        hm.setFollowRedirects(true);
        System.out.println("断开连接");
        hc.executeMethod(hm);
        hm.releaseConnection();
        Thread.sleep(2000);
        System.out.println("重新连接");
        hm = new GetMethod("http://" + ip + "/status.htm?RC=@");
        hc.executeMethod(hm);
        hm.releaseConnection();
        //循环20次取IP
        boolean offline = true;
        String newIp = "0.0.0.0";
        // Polls at most 20 times, five seconds apart, so one cycle waits up to about 100 seconds
        // before redialling.
        for(int i=0; i<20 && offline ; i++){
	      	Thread.sleep(5000);
	        hm = new GetMethod("http://" + ip + "/status.htm");
	        hm.setFollowRedirects(true);
	        hc.executeMethod(hm);
	        String response = new String(hm.getResponseBody(),"GB2312");
	        newIp = getIP(response);
	        hm.releaseConnection();
	        if(!newIp.equals("0.0.0.0")){
	        	offline = false;
	        }
        }
        if(!offline){
        	System.out.println("ip地址已经更改为" + newIp);
        	break;
        }
      } catch (Exception e) {
      	e.printStackTrace();
      }
    }
  }
  
  /**
   * Cuts the address out of the status page by position: it finds the marker text, skips its
   * length plus 65 more characters, takes the next 20 and returns everything before the first
   * space. A window with no space makes substring throw, which the loop in main catches before
   * starting a fresh redial.
   */
  static String getIP(String response){
  	String rc = "?rc=@&A=H0&rd=status";
  	int i = response.indexOf(rc) + rc.length() + 65;
  	response = response.substring(i,i+20);
  	i = response.indexOf(" ");
  	return response.substring(0,i);
  }
}
