/*
 * Serializable record for one device, keeping its identifiers, media types, credentials, stream
 * size and channel, plus UI-side flags for checked, selected, getting and online. Three
 * constructors fill different subsets of fields and leave the rest at Java defaults. Every other
 * member is a direct getter or setter for one field.
 */
package x.jsw.cam.Bean;

import java.io.Serializable;

public class DevInfo implements Serializable {
    /**
     * Unlike most fields here, no constructor sets this, so it stays 0 until setIndex is called.
     */
    private int index;
    private String devid;
    private int hkid;
    private String videotype;
    private String audioType;
    private String Name;
    private String remark;
    private String Password;
    private String wanPassword;
    private int netType;
    private int status;
    private int streamType;
    private int height;
    private int width;
    private int channel;
    /**
     * These four flags start false and change only through their setters.
     */
    private boolean checked;
    private boolean isSelect;
    private boolean isGetting;
    private boolean isOnline;
    private String  callId;
    private int     timeShrust;
    private String user;
    private int work_count;

    /**
     * Leaves every int at 0, every String at null and every boolean at false.
     */
    public DevInfo(){

    }

    /**
     * Sets only devid, hkid, videotype, audioType and netType. Name, passwords, size and channel
     * stay at their defaults.
     */
    public DevInfo(String devid,int hkid,String videotype,String audioType,int netType){
        this.devid=devid;
        this.hkid=hkid;
        this.videotype=videotype;
        this.audioType=audioType;
        this.netType=netType;
    }
    /**
     * Sets only devid and remark, so hkid and netType stay 0 here.
     */
    public DevInfo(String devid, String remark){
        this.devid = devid;
        this.remark = remark;
    }

    public String getAudioType() {
        return audioType;
    }

    public String getCallId() {
        return callId;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * The accessor pair is named DevId, but it reads and writes the lower-case devid field.
     */
    public String getDevId() {
        return devid;
    }

    public int getHeight() {
        return height;
    }

    public int getHkid() {
        return hkid;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Reads the capitalised Name field. setName writes that same field from its lower-case
     * parameter.
     */
    public String getName() {
        return Name;
    }

    public int getNetType() {
        return netType;
    }

    public String getPassword() {
        return Password;
    }

    public String getRemark() {
        return remark;
    }

    public int getStatus() {
        return status;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getTimeShrust() {
        return timeShrust;
    }

    public String getUser() {
        return user;
    }

    public String getVideotype() {
        return videotype;
    }

    public String getWanPassword() {
        return wanPassword;
    }

    public int getWidth() {
        return width;
    }

    public int getWork_count() {
        return work_count;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isGetting() {
        return isGetting;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDevId(String devid) {
        this.devid = devid;
    }

    /**
     * The pair isGetting and setGetting both work on the isGetting field. isOnline and isSelect
     * follow the same pattern.
     */
    public void setGetting(boolean getting) {
        isGetting = getting;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHkid(int hkid) {
        this.hkid = hkid;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    /**
     * Writes isOnline. A property tool reading the pair isOnline and setOnline would expose it as
     * "online".
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setTimeShrust(int timeShrust) {
        this.timeShrust = timeShrust;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setVideotype(String videotype) {
        this.videotype = videotype;
    }

    public void setWanPassword(String wanPassword) {
        this.wanPassword = wanPassword;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWork_count(int work_count) {
        this.work_count = work_count;
    }
}
