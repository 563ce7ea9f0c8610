/*
 * Account model that travels wrapped in Root, so its JSON is an object under a user key. Password
 * and referrer can only be set, for a sign-up or an update, and are never read back here.
 */
package com.draberix.youtv.models;

/**
 * The account. Fields left null are not sent, so an update changes only what was set.
 */
public class User {
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String referrer;
    private boolean tutorialSeen;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public boolean isTutorialSeen() {
        return tutorialSeen;
    }

    /**
     * Wraps the user key of request and answer bodies; getUser returns null when an answer lacks
     * that key.
     */
    public static class Root {
        private User user;

        public Root(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
