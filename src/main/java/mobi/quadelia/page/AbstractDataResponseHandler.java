/*
 * Callback that receives one loaded result together with the total item count.
 */
package mobi.quadelia.page;

public interface AbstractDataResponseHandler<T> {
	public void resultAvailable(int maxItems, T result);
}
