/*
 * Plain holder for a membership plan. Both prices are strings, so any arithmetic or comparison
 * needs parsing first, for example "9.9" to 9.9.
 */
package com.vallanex.clouddownload.model;

/**
 * 会员套餐：名称、价格（元，字符串）和原价 remark1。
 */
public class VipType {

    private String name;
    private String money;
    private String remark1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getRemark1() {
        return remark1;
    }

    public void setRemark1(String remark1) {
        this.remark1 = remark1;
    }
}
