/*
 * Single static HTTPS endpoint string, read directly without creating an instance.
 */
package mobi.quadelia.alipay;

public class Constant
{
    public static final String server_url = "https://msp.alipay.com/x.htm"; // 支付服务器地址
}
