package com.drariria.sso.ipseek;

public interface IPSeeker {


    /**
     * 根据IP 判定该IP地址的拥有者
     * @param IPStr IP字符串
     * @return IPLocation
     */
    public IPLocation getIPLocation(String IPStr);

    /**
     * Shared constants for implementations; this interface itself does not use them.
     */
    public static final byte REDIRECT_MODE_1 = 0x01;
    public static final byte REDIRECT_MODE_2 = 0x02;
    public static final int IP_RECORD_LENGTH = 7;

}
