/*
 * Integer request codes derived from BASE_ID, so RQF_PAY is 1 and RQF_INSTALL_CHECK is 2.
 */
package mobi.quadelia.alipay;

public final class AlixId 
{
	public final static int BASE_ID = 0x00;
	public final static int RQF_PAY           = BASE_ID + 1;		//支付
	public final static int RQF_INSTALL_CHECK = BASE_ID + 2;		//安装监测
}
