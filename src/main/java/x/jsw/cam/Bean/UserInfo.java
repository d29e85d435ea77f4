/*
 * Serializable bean with one private String per JSON field. Any field that is never set stays
 * null. Age and bind_time are strings as well. Username, level and bind_time have getters only, so
 * no code here changes them once the object is filled.
 */
package x.jsw.cam.Bean;

import java.io.Serializable;

/**
 * A user as the cloud sends it in user_data: the profile after login, or one of the users holding
 * a device (nickname, level, bind_time). Field names are the JSON names.
 */
public class UserInfo implements Serializable {
	private String username;
	private String nickname;
	private String logo_url;
	private String sex;
	private String age;
	private String family_area;
	private String email;
	private String name;
	private String mobile;
	/**
	 * No setter: the value stays as it was when the object was filled.
	 */
	private String level;
	private String bind_time;

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getFamily_area() {
		return family_area;
	}

	public void setFamily_area(String family_area) {
		this.family_area = family_area;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getLevel() {
		return level;
	}

	public String getBind_time() {
		return bind_time;
	}
}
