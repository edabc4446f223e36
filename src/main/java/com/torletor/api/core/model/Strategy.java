package com.torletor.api.core.model;

import java.io.Serializable;

/**
 * 功能权限策略: one row of sys_strategy (strategy_id, strategy_name, group_id). Roles hold their
 * strategies; the auth strings of a strategy are kept by CertManager under its id.
 */
public class Strategy implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The fields are protected, so subclasses read them directly; nothing sets them after
	 * construction.
	 */
	protected String id;
	protected String name;
	protected String groupId;

	public Strategy(String id, String name, String groupId) {
		this.id = id;
		this.name = name;
		this.groupId = groupId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}
}
