package com.cydedex.social;

/**
 * <p>The sign-in services a user can log in with; {@link #value()} is the server's login_type.</p>
 */
public enum SocialPlatform {

    FACEBOOK(1),
    GOOGLE(2);

    private final int value;

    SocialPlatform(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
