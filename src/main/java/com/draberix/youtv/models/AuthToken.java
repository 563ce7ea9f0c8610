/*
 * Pairs an authentication token string with the user it belongs to.
 */
package com.draberix.youtv.models;

public class AuthToken {
    private String token;
    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
