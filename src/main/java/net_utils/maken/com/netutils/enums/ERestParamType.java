package net_utils.maken.com.netutils.enums;

/**
 * Where a parameter goes when RestRequest builds the request URL.
 */
public enum ERestParamType {

    //NO TYPE
    NONE,

    //APPARE NELLA URL
    INURL,

    //NEL BODY DELLA RICHIESTA
    INBODY,

    //APPENDED
    APPENDED
}
