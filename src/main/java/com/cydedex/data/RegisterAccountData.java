package com.cydedex.data;

import java.io.Serializable;

/**
 * What the registration screens collect, handed from screen to screen until the account is made.
 */
public class RegisterAccountData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1 email, 2 phone. */
    public int login_type;
    /** Step of the email flow: 0 after the polling login, 1 after the code was entered. */
    public int type;
    public String email;
    public String password;
    public String phone_region;
    public String phone_number;
    public String verify_id;
    public String verify_code;
    public String firstname;
    public String lastname;
    public String birthday;
    public int gender;
    public String country;
    public String location_level1;
    public String location_level2;
    public String location_level3;
    public String zip_code;
    public int keep_informed;
}
