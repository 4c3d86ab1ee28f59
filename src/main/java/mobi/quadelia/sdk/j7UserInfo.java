package mobi.quadelia.sdk;

/**
 * 用户信息, as returned by getUserInfo.
 */
public class j7UserInfo {
	private int userId;
	private String userName;
	private String photoUrlString;
	private int sex;
	private String nickName;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhotoUrlString() {
		return photoUrlString;
	}

	public void setPhotoUrlString(String photoUrlString) {
		this.photoUrlString = photoUrlString;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
