/*
 * Compact public-field record of a game, with no methods or checks.
 */
package mobi.quadelia.bean;

public class GameBean {
	public int _id;
	public int avg;
	public String name;
	public String develope;
	public String icon;
}
