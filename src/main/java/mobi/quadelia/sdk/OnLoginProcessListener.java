package mobi.quadelia.sdk;

/**
 * 登录回调
 */
public interface OnLoginProcessListener {
	/**
	 * 登录处理完毕
	 * 
	 * @param code J7ErrorCode value, 0 on success
	 * @param userId
	 * @param userName null unless logged in
	 * @param sessionId null unless logged in
	 */
	public void finishLoginProcess(int code, int userId, String userName,
			String sessionId);
}
