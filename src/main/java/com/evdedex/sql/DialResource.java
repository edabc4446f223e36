/*
 * Loads a per-dialect XML resource that maps function names to native SQL patterns. Each function
 * element becomes a DefaultFunctionAdapter built from its native-pattern value and an optional
 * ParamFilter read from param-filter. getFunctionAdapter serves lookups by name.
 */
package com.evdedex.sql;

import com.drariria.util.Documents;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DialResource
{
    private final HashMap<String, FunctionAdapter> map= new HashMap<String, FunctionAdapter>();

    public DialResource(String resourceName)
    {
        Element root= null;
        try
        {
            // The resource is resolved relative to this class, and any load or parse failure is
            // rethrown unchecked along with the resource name.
            root= Documents.newDocument(getClass().getResourceAsStream(resourceName))
                    .getDocumentElement();
        } catch (Exception e)
        {
            throw new RuntimeException("配置文件错误 : " + resourceName, e);
        }

        NodeList nodes= root.getElementsByTagName("function");
        int len= nodes.getLength();
        for (int i= 0; i < len; i++)
        {
            Element node= (Element) nodes.item(i);
            String name= node.getAttribute("name");
            ParamFilter filter= getFilter( getSingleElement(node, "param-filter") );
            // A function without a native-pattern element makes getSingleElement return null and
            // the call throws. A repeated name replaces the earlier adapter.
            map.put(name, new DefaultFunctionAdapter(getSingleElement(node,
                    "native-pattern").getAttribute("value"), filter) );
        }
    }

    FunctionAdapter getFunctionAdapter(String name)
    {
        FunctionAdapter adapter= map.get(name);
        // Unknown names get FunctionAdapter.NONE instead of null, so callers need no null check.
        return adapter== null ? FunctionAdapter.NONE : adapter;
    }
    
    private static ParamFilter getFilter(Element element) {
        if( element== null ) {
            return null;
        }
        // ids and maps are parallel arrays: entry i pairs the id attribute of the i-th param with
        // its equals-to-replace table.
        NodeList list= element.getElementsByTagName("param");
        int len= list.getLength();
        int[] ids= new int[len];
        HashMap[] maps= new HashMap[len];
        for(int i= 0; i< len; i++) {
            Element param= (Element)list.item(i);
            ids[i]= Integer.parseInt( param.getAttribute("id") );
            
            HashMap<String, String> m= new HashMap<String, String>();
            putMap(param.getElementsByTagName("element"), m);
            maps[i]= m;
        }
        return new ParamFilter(ids, maps);
    }
    
    private static void putMap(NodeList list, HashMap<String, String> map) {
        int len= list.getLength();
        for( int i= 0; i< len; i++) {
            Element element= (Element)list.item(i);
            // When two elements share an equals value, the later replace value wins.
            map.put( element.getAttribute("equals"), element.getAttribute("replace"));
        }
    }
    
    private static Element getSingleElement(Element element, String name) {
        // getElementsByTagName searches all descendants, so a matching element nested deeper also
        // counts, and only the first in document order is used.
        NodeList list= element.getElementsByTagName(name);
        if( list.getLength()> 0 ) {
            return (Element)list.item(0);
        }
        else {
            return null;//不存在此结点
        }
    }
}
