/*
 * Holds one shared command key string for the pay plugin.
 */
package mobi.quadelia.upomp;

public class UpompPayInfo {

    public static String CMD_PAY_PLUGIN = "cmd_pay_plugin";

}
