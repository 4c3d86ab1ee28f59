/*
 * Holds two public string constants for the 360 integration code.
 */
package mobi.quadelia.sdk.qihoo;

public class QihooCustom {

    public static final String QIHOO = "qihoo";
    // 请求360用户信息的标识
    public static final String TYPE_GET_360_TOKEN_INFO = "get360TokenInfo";

}
