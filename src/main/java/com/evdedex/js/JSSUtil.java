/*
 * Collects the canonical paths of all files ending in ".jss" under a directory, searching
 * subdirectories recursively and printing each directory as it is scanned.
 */
package com.evdedex.js;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final public class JSSUtil{

	private JSSUtil(){};

    public static String[] getJSSFiles(File dir) throws IOException {

    	File[] files = dir.listFiles();
    	// listFiles gives null when dir is not a readable directory, which yields an empty result
    	// instead of an exception.
    	if (files == null) {
    		return new String[0];
    	}
    	System.out.println("--扫描目录 : " + dir.getCanonicalPath());
    	ArrayList list = new ArrayList();

       for(int i=0; i<files.length; i++)
       {
           if(files[i].isDirectory())
          {
              String[] sublist=getJSSFiles(files[i]);//递归调用子目录

              for(int j=0;j<sublist.length;j++)
              {
                  list.add(sublist[j]);
              }
          }
          else
          {
        	  String path = files[i].getCanonicalPath();
        	  if (path.endsWith(".jss"))
        	  {
                  list.add(path);
        	  }
          }
       }

       String []filelist = new String[list.size()];
       list.toArray(filelist);
       return filelist;
    }



}
