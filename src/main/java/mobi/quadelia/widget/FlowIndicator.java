package mobi.quadelia.widget;

/*
 * The listener interface for changes of view scroll positions
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	* This method will be invoked from the ViewFlow to indicate a scrolling position change.
	* 
	* @param h
	*        The horizontal scroll position.
	* @param v
	*        The vertical scroll position.
	* @param oldh
	*        Previous h value.
	* @param oldv
	*        Previous v value.
	*/
	void onScrolled(int h, int v, int oldh, int oldv);
	
	/**
	* Set the viewflow instance, this Indicator shall indicate the state from.
	* 
	* @param view
	*        The viewflow this indicator belongs to.
	*/
	void setViewFlow(ViewFlow view);

}
