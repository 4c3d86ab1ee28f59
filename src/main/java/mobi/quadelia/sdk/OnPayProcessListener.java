package mobi.quadelia.sdk;

/**
 * 支付回调
 */
public interface OnPayProcessListener {
	/**
	 * 支付处理完毕
	 * 
	 * @param code J7ErrorCode value, 0 when paid
	 */
	public void finishPayProcess(int code);
}
