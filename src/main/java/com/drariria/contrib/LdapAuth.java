/*
 * Authenticates a domain account against a fixed LDAP directory through JNDI with DIGEST-MD5,
 * using an environment built once in the constructor from the id and password. checkAuth and
 * getAttribute each open a fresh directory context from that shared environment and close it in
 * finally.
 */
package com.drariria.contrib;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapAuth
{

	Properties env = null;

	DirContext ctx = null;

	boolean getAttr = false;

	/**
	 * @param strId:ad登录时的域账号
	 * @param strPassword:域账号密码
	 */
	public LdapAuth(String strId, String strPassword)
	{
		env = new Properties();
		String root = "ou=Branch,ou=Region,dc=example,dc=org";
		String URL = "LDAP://203.0.113.10:389/" + root;
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, URL);
		env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
		env.put(Context.SECURITY_PRINCIPAL, strId);
		env.put(Context.SECURITY_CREDENTIALS, strPassword);
	}

	/**
	 * 方法说明：用户认证
	 * 返回值:个人登录成功，返回true;否则返回false
	 */
	public boolean checkAuth()
	{
		boolean bLogin = false;
		try
		{
			// Creating the context performs the bind, so reaching the next line means the
			// credentials were accepted; any other exception also leaves bLogin false.
			ctx = new InitialDirContext(env);
			bLogin = true;
		}
		catch (AuthenticationException authe)
		{
			authe.printStackTrace();
			bLogin = false;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Exception clee)
			{
			}
		}
		return bLogin;
	}

	/**
	 * @param name:未使用
	 * @return boolean:成功读取displayName属性，返回true;否则返回false
	 */
	public boolean getAttribute(String name)
	{

		String[] attrIds =
		{ "displayName" };
		try
		{
			ctx = new InitialDirContext(env);
			// The name argument is ignored; attributes are read from a fixed entry, and each
			// returned attribute is printed to standard output.
			Attributes attrs = ctx.getAttributes("cn=users,DC=EEE,DC=abc,DC=com,DC=tw",
					attrIds);
			for (NamingEnumeration<?> nameEnum = attrs.getAll(); nameEnum.hasMore();)
			{
				Attribute attr = (Attribute) nameEnum.next();
				System.out.println(attr);
			}
			// getAttr is a field, so a later failing call resets it to false through the catch
			// blocks.
			getAttr = true;
		}
		catch (AuthenticationException authe)
		{
			authe.printStackTrace();
			getAttr = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getAttr = false;
			System.out.println(e);
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Exception clee)
			{
			}
		}
		return getAttr;
	}
}
