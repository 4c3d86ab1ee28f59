package mobi.quadelia.sdk;

/**
 * signoff注销回调
 */
public interface OnSignoffProcessListener {
	/**
	 * 注销处理完毕，可以跳回游戏登录
	 * 
	 * @param requestId
	 * @param data
	 */
	public void finishSignoffProcess(int requestId, Object data);
}
