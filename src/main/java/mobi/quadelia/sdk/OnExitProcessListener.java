package mobi.quadelia.sdk;

/**
 * 退出回调
 */
public interface OnExitProcessListener {
	/**
	 * 退出处理完毕
	 * 
	 * @param requestType
	 * @param resultCode
	 */
	public void finishExitProcess(int requestType, int resultCode);
}
