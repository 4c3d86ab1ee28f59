package mobi.quadelia.sdk;

/**
 * 后台回调监听
 */
public abstract class J7CallbackListener<T> {

	/**
	 * 数据返回
	 * 
	 * @param resultCode
	 *            处理错误码
	 * @param result
	 *            返回数据
	 */
	public abstract void callback(int resultCode, T result);

	/**
	 * 销毁标志，默认为false，标志为true时，下次回调要执行对象销毁动作，
	 * 判断要统一在逻辑处理开始时，即判断是否需要destroy()
	 */
	public boolean isDestroy = false;

	/**
	 * 销毁引用对象
	 */
	public void destroy() {
		// This only sets the flag. Each callback must check isDestroy() first and release its
		// references itself.
		isDestroy = true;
	}


	/**
	 * 判断对象是否要销毁
	 * 
	 * @return
	 */
	public boolean isDestroy() {
		return isDestroy;
	}

}
