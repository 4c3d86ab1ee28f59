/*
 * Plain mutable record of one article, with public fields and no behavior.
 */
package mobi.quadelia.bean;

public class ArticleBean {
	public int _id;
	public String title;
	public String icon;
	public String content;
	public String ctime;
	public int attentions;
}
