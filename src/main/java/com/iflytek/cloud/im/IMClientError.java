package com.iflytek.cloud.im;

/**
 * IM错误码：SERVER_SUCCESS及服务端ret码，其余为客户端错误码
 */
public class IMClientError {
    /** 服务端返回成功 */
    public static final int SERVER_SUCCESS = 0;
    /** 服务端ret：用户已导入 */
    public static final int USER_HAS_IMPORTED = 10101;
    /** 服务端ret：token错误 */
    public static final int ERROR_TOKEN = 10102;

    /** HTTP响应为空或没有ret */
    public static final int ERROR_NULL_HTTP_RESP = 20001;
    /** HTTP请求失败 */
    public static final int ERROR_HTTP_REQUEST = 20002;
    /** 服务端返回的JSON无法解析 */
    public static final int ERROR_JSON_SERVER = 20003;
    /** 客户端组装JSON失败 */
    public static final int ERROR_JSON_SDK = 20004;
    /** 未登录或登录参数不全 */
    public static final int ERROR_LOGIN_PARAMETER = 20005;
    /** 网络不可用 */
    public static final int ERROR_NETWORK = 20006;
    /** 参数为空 */
    public static final int ERROR_NULL_PARAMETER = 20007;
    /** 参数错误 */
    public static final int ERROR_PARAMETER = 20008;
    /** 群组列表为空 */
    public static final int ERROR_NO_GROUPLIST = 20009;
    /** 数据库不可用 */
    public static final int ERROR_DB_CORE_NULL = 20010;
    /** 下载失败 */
    public static final int ERROR_DOWNLOAD_FAIL = 20011;
    /** 发送超时 */
    public static final int ERROR_SEND_MSG_OVERTIME = 20012;
    /** 未连接到服务器 */
    public static final int ERROR_NO_CONNECT_TO_SERVER = 20013;
    /** 长连接建立失败 */
    public static final int ERROR_SOCKET_FAILED = 20014;
    /** 文件读写异常 */
    public static final int ERROR_FILE_IO_EXCEPTION = 20015;
    /** 录音失败 */
    public static final int ERROR_RECODER_FAILED = 20016;
    /** 文件过大 */
    public static final int ERROR_FILE_TOO_BIG = 20017;
    /** 文件或数据不存在 */
    public static final int ERROR_NO_FILE_OR_DATA = 20018;
}
