/*
 * Holds the five string values of an access-token reply (token, expiry, message, result and
 * state), each with a plain getter and setter and no checks.
 */
package x.jsw.cam.Bean;

public class AccessToken {
    private String access_token;
    /**
     * Kept as a String like every other field, so turning it into a time or duration is left to
     * the caller.
     */
    private String expire;
    private String msg;
    private String result;
    private String state;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpire() {
        return expire;
    }

    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public String getState() {
        return state;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setState(String state) {
        this.state = state;
    }
}
