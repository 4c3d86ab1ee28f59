/*
 * Plain mutable record of one game app, holding its download, package and display details in
 * public fields.
 */
package mobi.quadelia.bean;

public class GameAppBean {
	public int _id;
	public String name;
	public String apkUrl;
	public String icon;
	public String mainPic;
	public String catalog;
	public String apkPackage;
	public String version;
	public String develope;
	public String desc;
	public String ctime;
	public int players;
	public int size;
	public int heat;
	public String shareContent;
}
