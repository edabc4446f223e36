/*
 * Checks a username and password. The built-in root and super accounts are compared against
 * configured passwords; any other user must bind to the LDAP server at the configured URL and then
 * be found by name in CertManager. Settings are read from KingleSystem on every call, and each
 * call replaces the environment and directory context held in the instance fields.
 */
package com.drariria.sso.auth.provider;

import com.drariria.util.Password;
import com.torletor.api.core.model.CertManager;
import com.evdedex.core.KingleSystem;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * PasswordHandler implementation which validates
 * credentials by binding to an LDAP directory.
 *
 */
public class LdapHandler  extends WatchfulPasswordHandler {

	Properties env = null;
	DirContext ctx = null;
    public boolean authenticate(String username, String password) {
    	
    	env= new Properties();
    	String authServer=KingleSystem.getAuthServer();
    	String authUrl=KingleSystem.getAuthUrl();
    	String userString=KingleSystem.getUserString();
    	String URL=authServer+authUrl;
    	String authType=KingleSystem.getAuthType();
    	String auth="simple";
    	String pwd=KingleSystem.getProperty("admin_password").toString();
    	String superPwd=KingleSystem.getProperty("super_password").toString();
    	// With the md5 auth type, the bind uses DIGEST-MD5 and the built-in passwords are compared
    	// in their Password.createPassword form instead of as stored text.
    	if(authType.equals("md5"))
    	{
    		auth="DIGEST-MD5";
    		pwd=Password.createPassword(KingleSystem.getProperty("admin_password").toString());
    		superPwd=Password.createPassword(KingleSystem.getProperty("super_password").toString());
    	}
		boolean bLogin=false;
		// A matching built-in account succeeds here without contacting the directory.
		if("root".equals(username)&&password.equals(pwd))
		bLogin=true;
		else if("super".equals(username)&&password.equals(superPwd))
		bLogin=true;
		else
		{
    		String checkpass=password;
	    	String checkname=username;
	    	
	    	// an empty password would make an unauthenticated bind succeed
	    	if(checkpass==null||checkpass.equals(""))
	    		return false;
	    	
	    	String fullUserName=checkname;
	    	// A non-empty userString is appended to the name, so user "alice" with suffix "@x"
	    	// binds as "alice@x".
	    	if(!userString.equals(""))
	    	{
	    		fullUserName=checkname+userString;
	    	}
	    	
	    	env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    	env.put(Context.PROVIDER_URL, URL);
	    	env.put(Context.SECURITY_AUTHENTICATION,auth);
	    	env.put(Context.SECURITY_PRINCIPAL, fullUserName);
	    	env.put(Context.SECURITY_CREDENTIALS, checkpass);
    	
		    	try 
		    	{
		    		// A successful bind only proves the credentials. The user must also exist in
		    		// CertManager, and the finally block still closes the context before either
		    		// result is returned.
		    		ctx = new InitialDirContext(env);
		    		CertManager cc=CertManager.getInstance();
		    		String userId=cc.findUserIdByName(username);
		    		if(userId==null)
		    			return false;
		    		else
		    			return true;
		    	} 
		    	catch (AuthenticationException authe) 
		    	{
		    		// A rejected bind or any other failure leaves the result false.
		    		bLogin=false;
		    		
		    	   
		    	} 
		    	catch (Exception e) 
		    	{
		    		bLogin=false;
		    	} 
		    	finally
		    	{
		    	try 
		    	{
		    		ctx.close();
		    	} 
		    	catch (Exception e) 
		    	{
		    	}
		    	}
    	}
    	return bLogin;
    }
}
