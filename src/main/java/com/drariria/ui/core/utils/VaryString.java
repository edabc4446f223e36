/*
 * Builds random strings of ASCII letters from a time-plus-counter seed.
 */
package com.drariria.ui.core.utils;

import java.util.Random;

public class VaryString
{
    public static long seed = 0;
    
    /**
     * 得到指定长度的随机字符串
     * @param length int 字符串长度
     * @return String 随机字符串
     */
    public static String getRandomString(int length)
    {

    	Random r = new Random(System.currentTimeMillis() + seed++);	
        StringBuffer sb = new StringBuffer(length);	
        for (int i = 0; i < length; i++ )	
        	sb.append(getCharacter(r.nextInt(52)));
        return sb.toString();
    }

    public static char getCharacter(int i)
    {
        // Maps 0–25 to 'A'–'Z' and 26–51 to 'a'–'z'. For example, 27 gives 27+71=98, which is 'b'.
        return (char)(i + (i < 26 ? 65 : 71));
    }
}
