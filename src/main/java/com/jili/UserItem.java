package com.jili;

public class UserItem {
    private final String name;
    private final String url;

    public UserItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
