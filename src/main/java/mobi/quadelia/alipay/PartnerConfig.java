/*
 * Single static file-name constant for an installable package.
 */
package mobi.quadelia.alipay;

public class PartnerConfig
{

    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk"; // 安装包名称
}
