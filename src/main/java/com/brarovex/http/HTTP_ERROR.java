package com.brarovex.http;

/**
 * Describe:网络通信 通用错误码
 */

public class HTTP_ERROR {

    /**
     * 未知
     */
    public static final int UNKNOWN = 1000;
    /**
     * 解析错误
     */
    public static final int PARSE_ERROR = 1001;
    /**
     * 网络错误
     */
    public static final int NET_ERROR = 1002;
    /**
     * 协议出错
     */
    public static final int HTTP_ERROR = 1003;
}
