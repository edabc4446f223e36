/*
 * Loads a properties file that maps local ids to IM ids and answers lookups from it; load must run
 * before getMappedUid, since the map is only created there.
 */
package com.drariria.notifier.util;

import com.drariria.notifier.ConfigFileNotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class IdMap {
    File mapFile;
    Properties idMap;
    public IdMap() {
    }
    public void load(String mapFilePath) throws ConfigFileNotFoundException
    {
        mapFile = new File(mapFilePath);
        // Each load replaces the previous map before the file is read.
        idMap = new Properties();
        BufferedInputStream inputStream=null;
        
        try {
            inputStream = new BufferedInputStream(new FileInputStream(mapFile));
            idMap.load(inputStream);
            inputStream.close();
         } catch(Exception e) {
             // Any failure, including an unreadable or malformed file, is reported as
             // ConfigFileNotFoundException with the path.
             throw new ConfigFileNotFoundException("Cann't find map file:" + mapFilePath);
         }
         finally {
             try {
                 if (inputStream != null) inputStream.close();
             } catch(IOException e) {
             }
        }
    }
    
    public String getMappedUid(String localId) 
    throws IdMapException
    {
        String imId = idMap.getProperty(localId);
        // An unmapped id is an error rather than a null result.
        if (imId == null)
            throw new IdMapException("Can't get a IM id for " + localId);
        return imId;
    }
}
