/*
 * Plain mutable record of one catalog entry; its fields are public and unchecked.
 */
package mobi.quadelia.bean;

public class CatalogBean {
	public int _id;
	public String name;
	public String icon;
	public String remark;
	public String ctime;
	public int attentions;
	public int total;
	public String rankType;
	public int heat;
}
