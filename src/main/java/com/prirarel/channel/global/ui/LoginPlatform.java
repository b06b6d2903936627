/*
 * Mutable holder describing one login option for display. The platform name is fixed at
 * construction; the background, icon and bound-state icon drawables, a display name, and the
 * action, email address and email code strings all start null until set. Drawable and name setters
 * return this for chaining, while the string setters return nothing.
 */
package com.prirarel.channel.global.ui;

import android.graphics.drawable.Drawable;

public class LoginPlatform {
    private String action;
    private String emailAddress;
    private String emailCode;

    private Drawable mBackground;
    private Drawable mIcon;
    private Drawable mIconBind;
    /**
     * The name is typed Object, so any value can be stored and getName returns it unchanged.
     */
    private Object mName;
    /**
     * The only value that cannot change after construction.
     */
    private final String mPlatform;

    public LoginPlatform(String platformName) {
        mPlatform = platformName;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Drawable getIconBind() {
        return mIconBind;
    }

    public Object getName() {
        return mName;
    }

    /**
     * Returns this so the setters can be chained when an option is built.
     */
    public LoginPlatform setBackground(Drawable background) {
        mBackground = background;
        return this;
    }

    public LoginPlatform setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    public LoginPlatform setIconBind(Drawable icon) {
        mIconBind = icon;
        return this;
    }

    public LoginPlatform setName(Object name) {
        mName = name;
        return this;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getAction() {
        return action;
    }

    /**
     * Unlike the drawable setters, this and the email setters return nothing and cannot be
     * chained.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailCode() {
        return emailCode;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }
}
