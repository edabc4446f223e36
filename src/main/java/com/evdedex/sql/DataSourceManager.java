/*
 * Builds and caches the named data sources that the SQL layer hands out. The XML constructor turns
 * each connection element into a relational or NoSQL source. Each source is made by
 * DataSourceFactory from a javax.naming.Reference filled with that element's init-param pairs.
 * loadApplicationDB then adds a source for every link held by DBLinkFactory, and getDataSource and
 * getNoSqlDataSource create missing sources on demand. The getDynamicDataSource methods build
 * per-url, per-mapping variants from a base connection's stored parameters, and every path writes
 * into the same name-keyed maps and names array.
 */
package com.evdedex.sql;

import com.drariria.workbench.dblink.DBLink;
import com.drariria.workbench.dblink.DBLinkFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 数据库连接管理器
 * 
 */
public final class DataSourceManager
{
    /**
     * Relational sources by primary name and by alias; filled by the constructor,
     * loadApplicationDB and getDataSource.
     */
    private final HashMap<String, GenericDataSource> source = new HashMap<String, GenericDataSource>();

    /**
     * Dynamic variants keyed by name + ":" + url + ":" + maped; for example "sales", "jdbc:x" and
     * "s2" give "sales:jdbc:x:s2".
     */
    private final HashMap<String, GenericDataSource> dynamicSource = new HashMap<String, GenericDataSource>();

    /**
     * NoSQL sources by name and alias, kept apart from source, so the duplicate checks in each map
     * never see names held in the other.
     */
    private final HashMap<String, NoSQLDataSource> NoSQLSource = new HashMap<String, NoSQLDataSource>();

    /**
     * Ordered list of every registered name and alias; it is replaced by a new array whenever a
     * name is added, never changed in place.
     */
    private String[] names = new String[0];

    /**
     * Connection type per primary name: "static", "dynamic", "nosql" or whatever the config type
     * attribute held. Aliases get no entry.
     */
    private final HashMap<String, String> sourceType = new HashMap<String, String>();

    private final HashMap<String, String> charsets = new HashMap<String, String>();

    /**
     * Raw init-param node lists from the config, kept so that the first getDynamicDataSource can
     * rebuild a Reference with url, user and password swapped.
     */
    private final HashMap<String, NodeList> params = new HashMap<String, NodeList>();

    /**
     * Parameter maps from DBLink entries, the fallback source of parameters for dynamic variants
     * when a name has no entry in params.
     */
    private final HashMap<String, HashMap<String, String>> linkParams = new HashMap<String, HashMap<String, String>>();

    /**
     * 手动创建数据库连接管理器
     * 
     * @throws Exception
     */
    public DataSourceManager() throws Exception
    {
    }

    /**
     * 用给定的 xml elements 创建数据库连接管理器
     * 
     * @param config
     *            配置文件中的 config 元素, 其下包含若干 connection 元素,
     *            每个 connection 元素可带 name、type、charset、aliases 属性及若干 init-param 子元素
     * 
     * @throws Exception
     */
    public DataSourceManager(Element config) throws Exception
    {
        // System properties are JVM-wide, so they affect every other manager and driver in the
        // process.
        String rootPath = config.getAttribute("driver-root-path");
        if (rootPath != null)
            System.setProperty("kingle.jdbc.root", rootPath);

        String cacheMax = config.getAttribute("cache-max");
        if (cacheMax != null)
            System.setProperty("kingle.jdbc.cache.max", cacheMax);
        String cacheInterval = config.getAttribute("cache-clean-interval");
        if (cacheInterval != null)
            System.setProperty("kingle.jdbc.cache.clean", cacheInterval);

        NodeList list = config.getElementsByTagName("connection");
        int len = list.getLength();
        DataSourceFactory dsf = new DataSourceFactory();
        ArrayList<String> nameList = new ArrayList<String>();

        for (int i = 0; i < len; i++)
        {
            Element element = (Element) list.item(i);
            String name = element.getAttribute("name");
            String type = element.getAttribute("type");
            // An absent type attribute yields "", not null, so the "static" default applies when
            // getAttribute returns null or "".
            if (type == null || type.length() == 0)
                type = "static";
            // Only the primary name is recorded here, so isStatic and getCharset cannot be asked
            // about an alias.
            sourceType.put(name, type);

            if (type.equals("nosql"))
            {
                // A NoSQL reference has no class or factory name and carries only the init-param
                // addresses.
                Reference ref = new Reference((String) null);
                // 获取连接串
                params.put(name, element.getElementsByTagName("init-param"));

                setParameter(ref, element.getElementsByTagName("init-param"));
                NoSQLDataSource gds = dsf.createNoSQLDataSource(ref, name);
                // put has already stored the new source when a previous mapping is found, so the
                // exception is thrown after the earlier source has been replaced.
                if (NoSQLSource.put(name, gds) != null)
                    throw new IllegalArgumentException((new StringBuilder())
                            .append("连接池别名冲突 :").append(name).append("已经被其它连接占用,请检查配置文件").toString());
                nameList.add(name);

                String aliases = element.getAttribute("aliases");
                if (aliases != null && aliases.length() > 0)
                {
                    // Entries are not trimmed, so "a, b" registers the alias " b" with its leading
                    // space.
                    String[] content = aliases.split(",");
                    for (int j = 0; j < content.length; j++)
                    {
                        gds.addAliasName(content[j]);
                        if (NoSQLSource.put(content[j], gds) != null)
                            throw new IllegalArgumentException((new StringBuilder())
                                    .append("连接池别名冲突 :").append(name).append("/")
                                    .append(content[j]).toString());
                        nameList.add(content[j]);
                    }
                }
            } else
            {
                String charset = element.getAttribute("charset");
                // DOM getAttribute returns "" for an absent attribute, so a missing charset
                // attribute is stored as "".
                if (charset == null)
                    charset = "UTF-8";
                charsets.put(name, charset);
                // The class and factory names tell JNDI-style consumers to build this object
                // through DataSourceFactory.
                Reference ref = new Reference("javax.sql.DataSource",
                        "com.evdedex.sql.DataSourceFactory", null);

                // 获取连接串
                params.put(name, element.getElementsByTagName("init-param"));

                setParameter(ref, element.getElementsByTagName("init-param"));
                GenericDataSource gds = dsf.createDataSource(ref, name);
                if (source.put(name, gds) != null)
                    throw new IllegalArgumentException(
                            (new StringBuilder()).append("连接池别名冲突 :")
                                    .append(name).append("已经被其它连接占用,请检查配置文件")
                                    .toString());
                nameList.add(name);

                String aliases = element.getAttribute("aliases");
                if (aliases != null && aliases.length() > 0)
                {
                    String[] content = aliases.split(",");
                    for (int j = 0; j < content.length; j++)
                    {
                        gds.addAliasName(content[j]);
                        if (source.put(content[j], gds) != null)
                            throw new IllegalArgumentException(
                                    (new StringBuilder()).append("连接池别名冲突 :")
                                            .append(name).append("/")
                                            .append(content[j]).toString());
                        nameList.add(content[j]);
                    }
                }
            }

        }

        // Names come first in document order, each followed by its aliases.
        names = new String[nameList.size()];
        nameList.toArray(names);
    }

    /**
     * 加载应用登记数据库的连接
     * 
     * @throws Exception
     */
    public void loadApplicationDB() throws Exception
    {
        // loadDBLink is called before getAllDBLink so that the array reflects the current
        // registry.
        DBLinkFactory DBF = DBLinkFactory.getInstance();
        DBF.loadDBLink();
        DBLink[] dbLinks = DBF.getAllDBLink();
        DataSourceFactory dsf = new DataSourceFactory();
        ArrayList<String> nameList = new ArrayList<String>();

        // Starts from the names already known, so names from links are appended after the
        // configured ones.
        for (int i = 0; i < names.length; i++)
        {
            nameList.add(names[i]);
        }
        for (int i = 0; i < dbLinks.length; i++)
        {

            String name = dbLinks[i].getLinkName();
            String type = dbLinks[i].getLinkType();
            // Link type "0" or null means static; any other value means dynamic.
            if (type == null || type.equals("0"))
                type = "static";
            else
                type = "dynamic";
            sourceType.put(name, type);

            String charset = "UTF-8";
            charsets.put(name, charset);
            Reference ref = new Reference("javax.sql.DataSource",
                    "com.evdedex.sql.DataSourceFactory", null);

            // 获取连接串
            linkParams.put(name, dbLinks[i].getParams());

            setParameter(ref, dbLinks[i].getParams());
            GenericDataSource gds = dsf.createDataSource(ref, name);
            // A link whose name is already in source, from the config or from an earlier call,
            // throws. A second call therefore fails at the first link registered by the first
            // call.
            if (source.put(name, gds) != null)
                throw new IllegalArgumentException(
                        (new StringBuilder()).append("连接池别名冲突 :")
                                .append(name).append("已经被其它连接占用,请检查配置文件")
                                .toString());
            nameList.add(name);

        }
        names = new String[nameList.size()];
        nameList.toArray(names);
    }

    public String[] getConnectionNames()
    {
        // Returns the internal array itself, not a copy.
        return names;
    }

    public HashMap<String, String> getConnectionTypes()
    {
        // Returns the live map, so a caller's changes alter this manager's state.
        return sourceType;
    }

    /**
     * The name must have a sourceType entry; for an unknown name or an alias, get returns null and
     * the call throws NullPointerException.
     */
    public Boolean isStatic(String name)
    {
        return sourceType.get(name).equalsIgnoreCase("static");
    }

    public String getCharset(String name)
    {
        return charsets.get(name);
    }

    /**
     * 获取动态数据源对象
     * 
     * @param name
     *            连接管理的数据库连接名称
     * @param url
     *            要连接的数据库URL
     * @param user
     *            用准连接数据库的用户
     * @param passwd
     *            用准连接数据库的密码
     * @param maped
     *            用准连接数据库的连接名
     * @return
     * @throws Exception
     */
    public synchronized GenericDataSource getDynamicDataSource(String name, String url,
            String user, String passwd, String maped) throws Exception
    {
        // Looks up the cache under the combined key; only on a miss is a new source built and
        // stored under the same key.
        GenericDataSource wrapper = dynamicSource
                .get(name + ":" + url + ":" + maped);
        if (wrapper == null)
        {
            Reference ref = new Reference("javax.sql.DataSource",
                    "com.evdedex.sql.DataSourceFactory", null);
            // Parameters from the XML config take priority; otherwise the DBLink parameters are
            // used. The name must be present in one of the two maps, because a null map makes
            // setParameter throw.
            if (params.containsKey(name))
            {
                NodeList list = params.get(name);
                setParameter(ref, list, name, url, user, passwd, maped);
            } else
            {
                HashMap<String, String> m = linkParams.get(name);
                setParameter(ref, m, name, url, user, passwd, maped);
            }

            DataSourceFactory dsf = new DataSourceFactory();
            wrapper = dsf.createDataSource(ref,
                    name + ":" + url + ":" + maped);

            if (dynamicSource.put(name + ":" + url + ":" + maped,
                    wrapper) != null)
                throw new IllegalArgumentException((new StringBuilder())
                        .append("连接池别名冲突 :").append(name).append(":").append(url)
                        .append(":").append(maped).append("已经被其它连接占用,请检查配置文件")
                        .toString());
        }
        return wrapper;
    }

    /**
     * 获取动态数据源对象
     * 
     * @param name
     *            连接管理的数据库连接名称
     * @param url
     *            要连接的数据库URL
     * @param user
     *            用准连接数据库的用户
     * @param passwd
     *            用准连接数据库的密码
     * @param maped
     *            用准连接数据库的连接名
     * @return
     * @throws Exception
     */
    public synchronized GenericDataSource getDynamicDataSource(String type,
            String className, String name, String url, String user,
            String passwd, String maped) throws Exception
    {
        // Same cache key as the other overload, so both methods share cached variants; the type
        // and className given here take no part in the key.
        GenericDataSource wrapper = dynamicSource
                .get(name + ":" + url + ":" + maped);
        if (wrapper == null)
        {
            Reference ref = new Reference("javax.sql.DataSource",
                    "com.evdedex.sql.DataSourceFactory", null);

            // The reference is built from the arguments alone; the map passed to setParameter is
            // not read there.
            HashMap<String, String> m = linkParams.get(name);
            setParameter(ref, m, type, className, name, url, user, passwd,
                    maped);

            DataSourceFactory dsf = new DataSourceFactory();
            wrapper = dsf.createDataSource(ref,
                    name + ":" + url + ":" + maped);

            if (dynamicSource.put(name + ":" + url + ":" + maped,
                    wrapper) != null)
                throw new IllegalArgumentException((new StringBuilder())
                        .append("连接池别名冲突 :").append(name).append(":").append(url)
                        .append(":").append(maped).append("已经被其它连接占用,请检查配置文件")
                        .toString());
        }
        return wrapper;
    }

    /**
     * 获取数据源对象
     * 
     * @param name
     * @return
     * @throws SQLException
     */
    synchronized GenericDataSource getDataSource(String name) throws SQLException
    {
        // Configured and earlier-created sources are returned directly; a miss falls through to a
        // lookup in the DBLink registry.
        GenericDataSource wrapper = source.get(name);

        if (wrapper == null)
        {
            try
            {
                DBLinkFactory DBF = DBLinkFactory.getInstance();
                // Reloads the whole link registry on every miss before asking for the single link.
                DBF.loadDBLink();
                DBLink dbLink = DBF.getDBLink(name);
                // An unknown name leaves dbLink null; the NullPointerException lands in the catch
                // below and ends as the SQLException.
                String dbName = dbLink.getLinkName();
                String dbType = dbLink.getLinkType();
                if (dbType == null || dbType.equals("0"))
                    dbType = "static";
                else
                    dbType = "dynamic";
                sourceType.put(dbName, dbType);
                String charset = "UTF-8";
                // charset and linkParams are keyed by the requested name while sourceType uses the
                // link's own name; the two may differ.
                charsets.put(name, charset);
                Reference ref = new Reference("javax.sql.DataSource",
                        "com.evdedex.sql.DataSourceFactory", null);

                linkParams.put(name, dbLink.getParams());

                setParameter(ref, dbLink.getParams());
                DataSourceFactory dsf = new DataSourceFactory();
                GenericDataSource gds = dsf.createDataSource(ref, name);
                if (source.put(name, gds) != null)
                    throw new IllegalArgumentException(
                            (new StringBuilder()).append("连接池别名冲突 :")
                                    .append(name).append("已经被其它连接占用,请检查配置文件")
                                    .toString());
                wrapper = gds;

                // Appends the requested name to a copy of names, so getConnectionNames lists
                // sources created on demand.
                String[] newNames = new String[names.length + 1];
                System.arraycopy(names, 0, newNames, 0, names.length);
                newNames[names.length] = name;
                names = newNames;

            } catch (Exception e)
            {
                // Any failure is only printed; wrapper stays null and the SQLException below
                // reports the name as unconfigured.
                e.printStackTrace();
            }

            if (wrapper == null)
                throw new SQLException((new StringBuilder())
                        .append("尚未配置连接池 : ").append(name).toString());
        }

        return wrapper;
    }

    /**
     * 获取数据源对象
     * 
     * @param name
     * @return
     * @throws IllegalArgumentException
     */
    NoSQLDataSource getNoSqlDataSource(String name)
            throws IllegalArgumentException
    {
        // A miss creates a NoSQL source from an empty Reference, so it receives no parameters at
        // all.
        NoSQLDataSource wrapper = NoSQLSource.get(name);
        if (wrapper == null)
        {
            try
            {
                Reference ref = new Reference((String) null);
                DataSourceFactory dsf = new DataSourceFactory();
                NoSQLDataSource gds = dsf.createNoSQLDataSource(ref, name);
                if (NoSQLSource.put(name, gds) != null)
                    throw new IllegalArgumentException((new StringBuilder())
                            .append("连接池别名冲突 :").append(name).append("已经被其它连接占用,请检查配置文件").toString());
                wrapper = gds;

                // Grows names exactly as getDataSource does.
                String[] newNames = new String[names.length + 1];
                System.arraycopy(names, 0, newNames, 0, names.length);
                newNames[names.length] = name;
                names = newNames;

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (wrapper == null)
                throw new IllegalArgumentException((new StringBuilder())
                        .append("尚未配置连接池 : ").append(name).toString());
        }

        return wrapper;
    }

    /**
     * Copies each init-param into the reference, replacing the values of url, userName and
     * passWord with the caller's values and rewriting eNameMapped.
     */
    private static void setParameter(Reference ref, NodeList list, String name,
            String url, String user, String passwd, String maped)
    {
        int len = list.getLength();

        for (int i = 0; i < len; i++)
        {
            Element element = (Element) list.item(i);

            if (element.getAttribute("name").equals("url"))
                ref.add(new StringRefAddr(element.getAttribute("name"), url));
            else if (element.getAttribute("name").equals("userName"))
                ref.add(new StringRefAddr(element.getAttribute("name"), user));
            else if (element.getAttribute("name").equals("passWord"))
                ref.add(new StringRefAddr(element.getAttribute("name"), passwd));
            else if (element.getAttribute("name").equals("eNameMapped"))
            {
                // eNameMapped holds ";"-separated name=value pairs. With value "a=x;b=y", name "b"
                // and maped "z", the token "b=y" becomes "b=z" and the result is "a=x;b=z".
                // indexOf matches anywhere in a token, so "ab=y" would also be rewritten for name
                // "b".
                String[] content = element.getAttribute("value").split(";");
                String nameMaped = "";
                for (int j = 0; j < content.length; j++)
                {
                    String tk = content[j];
                    if (tk.indexOf(name + "=") != -1)
                        tk = name + "=" + maped;
                    nameMaped = nameMaped + ";" + tk;
                }
                // substring(1) drops the ";" added before the first token; an empty value gives
                // "".
                ref.add(new StringRefAddr(element.getAttribute("name"),
                        nameMaped.substring(1)));
            } else
                ref.add(new StringRefAddr(element.getAttribute("name"),
                        element.getAttribute("value")));
        }

    }

    private static void setParameter(Reference ref,
            HashMap<String, String> map, String type, String className,
            String name, String url, String user, String passwd, String maped)
    {
        // The keys here are "username" and "password", not the "userName" and "passWord" matched
        // by the other overloads.
        ref.add(new StringRefAddr("url", url));
        ref.add(new StringRefAddr("username", user));
        ref.add(new StringRefAddr("password", passwd));
        ref.add(new StringRefAddr("eSimpleType", type));
        ref.add(new StringRefAddr("driverClassName", className));
        // The tokens come from maped itself. For name "sales" and maped "s2", no token contains
        // "sales=", so the result is "s2".
        String[] content = maped.split(";");
        String nameMaped = "";
        for (int j = 0; j < content.length; j++)
        {
            String tk = content[j];
            if (tk.indexOf(name + "=") != -1)
                tk = name + "=" + maped;
            nameMaped = nameMaped + ";" + tk;
        }
        // The address type is maped, not a fixed key, so with maped "s2" the address is ("s2",
        // "s2").
        ref.add(new StringRefAddr(maped, nameMaped.substring(1)));
    }

    private static void setParameter(Reference ref,
            HashMap<String, String> map, String name, String url, String user,
            String passwd, String maped)
    {
        // Same substitution as the NodeList overload, but over DBLink map keys, whose iteration
        // order HashMap leaves unspecified.
        for (String key : map.keySet())
        {
            String val = map.get(key);
            if (key.equals("url"))
                ref.add(new StringRefAddr(key, url));
            else if (key.equals("userName"))
                ref.add(new StringRefAddr(key, user));
            else if (key.equals("passWord"))
                ref.add(new StringRefAddr(key, passwd));
            else if (key.equals("eNameMapped"))
            {
                String[] content = val.split(";");
                String nameMaped = "";
                for (int j = 0; j < content.length; j++)
                {
                    String tk = content[j];
                    if (tk.indexOf(name + "=") != -1)
                        tk = name + "=" + maped;
                    nameMaped = nameMaped + ";" + tk;
                }
                ref.add(new StringRefAddr(key, nameMaped.substring(1)));
            } else
                ref.add(new StringRefAddr(key, val));
        }

    }

    private static void setParameter(Reference ref,
            HashMap<String, String> map)
    {
        // Copies every entry unchanged; the order of addresses in the reference follows HashMap
        // iteration order.
        for (String name : map.keySet())
        {
            String val = map.get(name);
            ref.add(new StringRefAddr(name, val));
        }

    }

    private static void setParameter(Reference ref, NodeList list)
    {
        int len = list.getLength();

        for (int i = 0; i < len; i++)
        {
            Element element = (Element) list.item(i);
            // A missing name or value attribute becomes "" under DOM getAttribute.
            ref.add(new StringRefAddr(element.getAttribute("name"), element
                    .getAttribute("value")));
        }

    }
}
