/*
 * Plain mutable record of one user comment, with public fields and no behavior.
 */
package mobi.quadelia.bean;

public class CommentBean {
	public int _id;
	public String userName;
	public String nickName;
	public String faceUrl;
	public int face;
	public String content;
	public int grade;
	public String ctime;
}
