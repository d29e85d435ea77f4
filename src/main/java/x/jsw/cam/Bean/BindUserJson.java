/*
 * Serializable holder for a message, a result string and a list of UserInfo entries.
 */
package x.jsw.cam.Bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BindUserJson implements Serializable{
    String msg;
    String result;
    /**
     * The getter hands back this same list reference, not a copy, so changes made through it show
     * here. It stays null until set.
     */
    ArrayList<UserInfo> user_data;

    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public ArrayList<UserInfo> getUser_data() {
        return user_data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setUser_data(ArrayList<UserInfo> user_data) {
        this.user_data = user_data;
    }
}
