package com.cj.auth;

/**
 * The user name and password read from a request's Basic credentials.
 */
public class UserBean
{
    private String userName;
    private String password;

    public String getUserName() {
 return userName;
}
    public void setUserName(String userName) {
 this.userName = userName;
}
    public String getPassword() {
 return password;
}
    public void setPassword(String password) {
 this.password = password;
}
}
