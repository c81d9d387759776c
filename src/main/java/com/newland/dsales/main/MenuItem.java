package com.newland.dsales.main;

/**
 * Values reported through OnMenuItemClickEvent. MENU6 and MENU7 come from top buttons 7 and 8.
 */
public enum MenuItem {
    MY_WALLET,  //我的钱包
    HOME,  //首页
    MALL,  //购物
    INDEX,  //主页
    SYS_MSG,  //系统信息
    MANUAL_SERVICE,  //人工服务
    ABOUT_QIAN,  //关于千分
    HELP,  //帮助说明
    BOTTOM_LOGIN,  //登录
    BOTTOM_LOGOUT,  //注册登录
    SET_CENTER,   //设置界面
    FINLIST,
    FUNDLIST,
    DEPOSLIST,
    XINGYEBAO,
    MENU6,
    MENU7

}
