package net_utils.maken.com.netutils;

/**
 * Class that given constans used by the app
 */
public class Constans {
    public static final String REST_PARAM_ID = "$";

}
