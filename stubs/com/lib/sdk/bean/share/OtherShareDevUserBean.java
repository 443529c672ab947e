// Stand-in for the vendor SDK's shared-device record (the SDK itself can't be had here).
package com.lib.sdk.bean.share;

/** A device that another user shared with this account. */
public class OtherShareDevUserBean {
    private String devId, devType, password, loginName, devName;
    private int shareState;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevId() {
        return devId;
    }

    public String getDevType() {
        return devType;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDevName() {
        return devName;
    }
}
