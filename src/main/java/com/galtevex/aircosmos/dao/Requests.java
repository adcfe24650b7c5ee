/*
 * Holds request name strings as constants. The request methods in BasicRequest and ModelRequest
 * pass their own literal action names, so editing a constant here does not change what they send;
 * several also differ, for example LOGIN is "login" while logIn sends "user-login".
 */
package com.galtevex.aircosmos.dao;

/**
 * Request name constants
 */
public class Requests {
    public static final String STRUCTURE = "structure";
    public static final String CREATE_ACCOUNT = "createAccount";
    public static final String LOGIN = "login";
    public static final String LOGIN_FB = "loginfb";
    /**
     * This value matches the "pwd" parameter key that the login, register and delete calls use,
     * not an action name.
     */
    public static final String PASSWORD = "pwd";

    public static final String MODIFY_ACCOUNT = "modifyAccount";
    public static final String HOME_SECTIONS = "homesections";
    public static final String HOME_ARTICLES = "homeArticles";
    public static final String ALL_ARTICLES = "allArticles";
    public static final String VIDEO = "video";
    public static final String HELLO = "hello";
    public static final String COMMENTS = "comment";
    public static final String GEOLOC = "geoloc";

    public static final String WHY = "why";
    public static final String GALLERY = "gallery";
    public static final String ADVERTISMENT = "adv";
    public static final String ADVERTISMENT_DETAIL = "advdetail";
    public static final String ADVERTISMENT_POST = "advpost";
    public static final String ADVERTISMENT_DELETE = "advdelete";
    public static final String SEARCH = "search";
    public static final String ARTICLES = "articles";
    public static final String REGISTER_PUSH = "registerpush";
}
