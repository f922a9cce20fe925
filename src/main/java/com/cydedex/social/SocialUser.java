package com.cydedex.social;

/**
 * <p>A user signed in through a {@link SocialPlatform}: the platform's user id and access token,
 * with the name and picture it gave.</p>
 */
public class SocialUser {

    private final SocialPlatform userType;
    private String userId;
    private String accessToken;
    private String userName;
    private String userIcon;
    private int userGender;

    public SocialUser(SocialPlatform userType) {
        this.userType = userType;
    }

    public SocialPlatform getUserType() {
        return userType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    /**
     * 0 while the platform has not told it.
     */
    public int getUserGender() {
        return userGender;
    }
}
