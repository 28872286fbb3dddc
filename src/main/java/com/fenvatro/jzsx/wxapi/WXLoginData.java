/*
 * Mirrors the server's nested login answer with plain getters and setters, filled level by level:
 * data, then data.user. A level is null when its key is absent, so readers check getData() and
 * getUser() before reading a user's fields.
 */
package com.fenvatro.jzsx.wxapi;

/**
 * The server's answer to a WeChat login: {"data":{"user":{"id","authToken","userName"}}}.
 */
public class WXLoginData {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Both nested classes are static, so a JSON mapper can create them without an outer
     * WXLoginData instance.
     */
    public static class Data {
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    public static class User {
        private String id;
        private String authToken;
        private String userName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAuthToken() {
            return authToken;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
