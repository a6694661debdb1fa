/*
 * Plain record of one saved RTMP server (id, custom name id, URL, password, name and state) that
 * can be passed between Android components as a Parcel.
 */
package com.briroro.recorder;

import android.os.Parcel;
import android.os.Parcelable;

public class RtmpServer implements Parcelable {
    /**
     * Row key; the DAO's insert treats 0 as not yet assigned.
     */
    private int sid;

    private int customNameId;

    /**
     * The strings start empty, but the Parcel constructor and the setters can replace them with
     * null.
     */
    private String serverUrl = "";

    private String password = "";

    private String name = "";

    private int state;


    public RtmpServer() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (int, int, three strings, int);
     * changing one side without the other scrambles every later field.
     */
    protected RtmpServer(Parcel in) {
        sid = in.readInt();
        customNameId = in.readInt();
        serverUrl = in.readString();
        password = in.readString();
        name = in.readString();
        state = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR so that parcel readers can rebuild single instances
     * and arrays.
     */
    public static final Creator<RtmpServer> CREATOR = new Creator<RtmpServer>() {
        @Override
        public RtmpServer createFromParcel(Parcel in) {
            return new RtmpServer(in);
        }

        @Override
        public RtmpServer[] newArray(int size) {
            return new RtmpServer[size];
        }
    };

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCustomNameId() {
        return customNameId;
    }

    public void setCustomNameId(int customNameId) {
        this.customNameId = customNameId;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sid);
        dest.writeInt(customNameId);
        dest.writeString(serverUrl);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeInt(state);
    }
}
