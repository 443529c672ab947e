// Stand-in for the vendor SDK's safety-ability bean (the SDK itself can't be had here).
package com.lib.bean;

/** How a device lets its password be reset: by questions (1 when they are set), by a verify QR code, and whether the user can be reset. */
public class GetSafetyAbility {
    public int Question;
    public int VerifyQRCode;
    public int SetResetUser;

    public int getQuestion() {
        return Question;
    }

    public int getVerifyQRCode() {
        return VerifyQRCode;
    }

    public int getSetResetUser() {
        return SetResetUser;
    }
}
