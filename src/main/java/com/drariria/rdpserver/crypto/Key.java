package com.drariria.rdpserver.crypto;

import java.io.Serializable;

/**
 * 所有密钥的超接口。所有密钥都具有三个特征：
 * <p>
 * 首先，密钥是由一个算法所拥有的。
 * <p>
 * 其次，每个都有一种还可以编码格式。
 * <p>
 * Key 以编码格式封装公开表示法，使得各方可以断定双方共享一个公开通用的格式。
 * <p>
 * 第三，密钥内容是由密钥挂钩值（key material，由密钥编码得到）或是一组由密钥规范（这些由密钥规范类的子类指定）
 * 中的密钥参数（例如，用于 DSA 密钥的 DSAPrivateKeySpec 或 DSAPublicKeySpec）定义的。
 * 这意味着一些密钥（例如，基于智能卡的密钥）可能没有暴露它们的关键值。
 */

public interface Key extends Serializable {

	/**
	 * Interface fields are implicitly public static final. Serialization only reads a
	 * serialVersionUID declared in the class itself, so implementers need their own.
	 */
	long serialVersionUID = 6603384152749567654L;

	/**
	 * 返回标准算法的名称或 OID 字符串，该字符串用于将此密钥（即，DSA
	 * 或 RSA）与其他密钥相区别。
	 * 
	 * @return 基本加密算法名称或 OID 字符串比方说DES算法、Blowfish算法
	 */
	public String getAlgorithm();

	/**
	 * 返回此密钥的编码格式，或者如果不支持编码，则返回 null。
	 * 
	 * @return 编码格式名称（比如：“RAW”、“X.509”或“PKCS#8”，它们是 Java Security
	 *         Standard Algorithm Names 文档中定义的编码格式），或者如果不支持编码，则返回
	 *         null。
	 */
	public String getFormat();

	/**
	 * 返回此密钥的编码形式，或者如果不支持编码，则返回 null。
	 * 
	 * @return 此密钥的编码形式，或者如果不支持编码，则返回 null。
	 */
	public byte[] getEncoded();
}
