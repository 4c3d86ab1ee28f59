package mobi.quadelia.sdk;

/**
 * 初始化回调
 */
public interface OnInitProcessListener {
	/**
	 * 初始化处理完毕
	 * 
	 * @param code 5 continue the game, 3 quit it
	 * @param data
	 */
	public void finishInitProcess(int code, int data);
}
