package mobi.quadelia.sdk;

/**
 * 反沉迷回调
 */
public interface OnAntiAddictionQueryListener {
	/**
	 * 反沉迷处理完毕，可以跳回游戏主Activity
	 * 
	 * @param resultCode
	 */
	public void finishAntiAddictionQueryProcess(int resultCode);
}
