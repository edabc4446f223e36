/*
 * A class loader that defines classes found on its own URLs before delegating to its parent. A
 * driver jar on those URLs therefore takes precedence over a copy the parent can see. loadClass
 * reuses an already-defined class, then looks for the class file only among this loader's URLs. It
 * reads the file with readBytes and defines it, and hands the name to the parent only when no such
 * file exists.
 */
package com.evdedex.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

class DriverLoader extends URLClassLoader 
{
    private Hashtable classes= new Hashtable();
    
    DriverLoader(URL[] path, ClassLoader parent) {
        super(path, parent);
    }

    @Override
    protected Class loadClass (String name, boolean resolve) throws ClassNotFoundException
    {
        // Returning the class defined earlier keeps a second defineClass of the same name from
        // failing with LinkageError.
        Class clazz= findLoadedClass(name);
        if (clazz!= null) return clazz;//该类已经被加载过
        
        // For example, "com.x.Driver" becomes "com/x/Driver.class".
        String path= name.replace ('.', '/').concat (".class");//相对路径
        URL file= findResource(path);//查找该类文件
        if (file== null) {//该类文件不存在, 则由父类加载
            return super.loadClass(name, resolve);
        }
        //非系统类装载器加载
        byte[] codes;
        try {
            codes= readBytes(file.openStream());
        }
        catch (IOException e) {
            // Read failures surface as ClassFormatError, an Error, which a caller catching
            // ClassNotFoundException will not catch.
            throw new ClassFormatError (e.toString());
        }
        clazz= defineClass (name, codes, 0, codes.length);//加载该类class文件
        
        
        System.out.println("define:"+name);
        if (resolve) resolveClass (clazz);
        return clazz;
    }
    /**
     * Reads in 8192-byte chunks until end of stream and closes the stream even when reading fails.
     */
    private static final byte[] readBytes (InputStream in) throws IOException
    {
        ByteArrayOutputStream baos= new ByteArrayOutputStream ();
        try {
            byte[] buf= new byte[8192];
            int i= 0;
            while ((i= in.read (buf))!= -1) baos.write (buf, 0, i);
        }
        finally {
            if (in!= null) in.close ();
        }
        return baos.toByteArray ();
    }
    public static void main(String[] args) throws Exception
    {
    }
}
