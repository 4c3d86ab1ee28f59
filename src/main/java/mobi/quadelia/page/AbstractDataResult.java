/*
 * Holder pairing one page of values with the total item count.
 */
package mobi.quadelia.page;

import java.util.ArrayList;

public class AbstractDataResult<T>{
	public ArrayList<T> values;
	public int maxItems;
}
