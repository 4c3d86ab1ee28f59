/*
 * Builds the XML request string for a pay plugin from a command code. Any command it does not
 * handle returns null.
 */
package mobi.quadelia.upomp;

public class XmlDefinition {
    /* 返回调用插件的接口函数 */

    public static String ReturnXml(String sign, int commamd, String merchantId,
            String merchantOrderId, String merchantOrderTime) {
        String strXml = null;
        switch (commamd) {

            case 3:
                // The values are inserted as given; for example, merchantId M1 gives
                // <merchantId>M1</merchantId>. The root element carries the application and
                // version attributes in single quotes.
                strXml = "<?xml version='1.0' encoding='UTF-8' ?>" + "<upomp "
                        + " application=" + "'LanchPay.Req'" + " version="
                        + "'1.0.0' >" + "<merchantId>" + merchantId
                        + "</merchantId>" + "<merchantOrderId>"
                        + merchantOrderId + "</merchantOrderId>"
                        + "<merchantOrderTime>" + merchantOrderTime
                        + "</merchantOrderTime>" + "<sign>" + sign + "</sign>"
                        + "</upomp>";
                break;

            default:
                break;
        }
        return strXml;
    }
}
