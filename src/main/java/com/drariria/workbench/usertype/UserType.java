/*
 * Describes one user type with a numeric value, a name that can be passed through a Translator, an
 * optional authorization table and a note. The static parse and values methods keep no data of
 * their own and delegate to the UserTypeFactory singleton.
 */
package com.drariria.workbench.usertype;

import com.drariria.i18n.Translator;

import java.io.Serializable;
import java.util.Collection;

public class UserType implements Serializable {
	private static final long serialVersionUID = 1L;
	private int value;

	private String name= null;
	private String authTable = "";// 授权表,无授权表默认都有权限
	private String note = null;
	
	public UserType(int objectID, String userTypeName,String authTable,String note) {
		this.value = objectID;
		this.name = userTypeName;
		this.authTable = authTable;
		this.note = note;
	}

	public String getName(Translator translator) {
		return translator.trans(name);
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Non-numeric text such as "abc" throws NumberFormatException, while "15" resolves exactly
	 * like parse(15).
	 */
	public static UserType parse(String type) {
		return parse(Integer.parseInt(type));
	}

	/**
	 * Returns whatever UserTypeFactory.getUserType gives, which is null for a value with no cached
	 * type.
	 */
	public static UserType parse(int type) {
		UserType result = UserTypeFactory.getInstance().getUserType(type);
		return result;
	}

	public static Collection<UserType> values() {
		Collection<UserType> result = UserTypeFactory.getInstance().getAllUserType();
		return result;
	}

	public String getAuthTable() {
		return authTable;
	}

	public void setAuthTable(String authTable) {
		this.authTable = authTable;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
