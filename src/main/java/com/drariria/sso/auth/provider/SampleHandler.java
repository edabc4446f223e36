/*
 * Checks credentials without a directory. Root and super compare against the configured admin and
 * super passwords, hashed with Password.createPassword when the auth type is md5. Every other name
 * must exist in CertManager with a stored password equal to the given one.
 */
package com.drariria.sso.auth.provider;

import com.drariria.util.Password;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSystem;

/**
 * Sample PasswordHandler implementation which 
 * validates credentials against the stored user password.
 *
 */
public class SampleHandler extends WatchfulPasswordHandler {

    public boolean authenticate(String username, String password) {
    	boolean loginSucess=false;
    	String authType=KingleSystem.getAuthType();
    	String pwd="";
    	String superPwd="";
    	if(("root".equals(username)||"super".equals(username))&&authType.equals("md5"))
    	{
    		pwd=Password.createPassword(KingleSystem.getProperty("admin_password").toString());
    		superPwd=Password.createPassword(KingleSystem.getProperty("super_password").toString());
    	}
    	else if("root".equals(username)||"super".equals(username))
    	{
    		pwd=KingleSystem.getProperty("admin_password").toString();
    		superPwd=KingleSystem.getProperty("super_password").toString();
    	}
		if("root".equals(username)&&password.equals(pwd))
			loginSucess=true;
		else if("super".equals(username)&&password.equals(superPwd))
			loginSucess=true;
		else
		{
    	
	    		CertManager cc=CertManager.getInstance();
	    		
	    		String userId=cc.findUserIdByName(username);
	    		// An unknown name fails without reading any user record.
	    		if(userId==null)
	    		{
	    			loginSucess= false;
	    		}
	    		else
	    		{
	    			User user=CertManager.getUser(userId);
	    			String encryptPwd=user.getPassword();
		    		// The plain string equality succeeds only if the caller passes the password in
		    		// exactly the form the user record stores.
		    		if(password.equals(encryptPwd))
		    		{
		    			loginSucess= true;
		    		}
	    		}
		}
		return loginSucess;
    }
}
