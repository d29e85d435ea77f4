/*
 * Serializable holder for a user reply: a message and a result, user data, a device list, token
 * fields and profile strings. Every member is a direct getter or setter except toString. Fields
 * are package-private, so code in the same package can read them without the accessors.
 */
package x.jsw.cam.Bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserJson implements Serializable {
    String msg;
    String result;
    /**
     * Separate from the userInfo field below. Each UserInfo field has its own setter, and writing
     * one never changes the other.
     */
    UserInfo user_data;
    /**
     * The getter returns this list itself, not a copy, and it is null until setDev_data is called.
     */
    ArrayList<DevInfo> dev_data;
    String access_token;
    String expire;
    String openid;
    String nickname;
    String logo_url;
    String headimgurl;
    String userid;
    UserInfo userInfo;
    /**
     * Leaves every field null.
     */
    public UserJson(){
    }
    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public UserInfo getUser_data() {
        return user_data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }



    public void setResult(String result) {
        this.result = result;
    }

    public void setDev_data(ArrayList<DevInfo> dev_data) {
        this.dev_data = dev_data;
    }

    public void setUser_data(UserInfo user_data) {
        this.user_data = user_data;
    }

    public ArrayList<DevInfo> getDev_data() {
        return dev_data;
    }

    /**
     * Since UserJson has no declared superclass, this gives Object's class-name-and-hash text, not
     * the field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }


    /**
     * Only sets userInfo. user_data keeps whatever setUser_data stored.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getAccess_token() {

        return access_token;
    }

    /**
     * Kept as a String, so it is not parsed into a number or time here.
     */
    public String getExpire() {
        return expire;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUserid() {
        return userid;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
