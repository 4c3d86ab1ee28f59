package mobi.quadelia.sdk;

/**
 * SDK界面转入后台回调
 */
public interface OnCenterBackground {
	/**
	 * SDK界面已关闭，可以回到游戏
	 */
	public void onCenterBackground();
}
