package com.jili;

public class TxRecord {
    private final String method;
    private final String time;
    private final int money;
    private final int id;
    private final String state;

    public TxRecord(String method, String time, int money, int id, String state) {
        this.method = method;
        this.time = time;
        this.money = money;
        this.id = id;
        this.state = state;
    }

    public String getMethod() {
        return method;
    }

    public String getTime() {
        return time;
    }

    public int getMoney() {
        return money;
    }

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
