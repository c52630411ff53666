/*
 * Lists the advertising sources the app can choose between.
 */
package water.maken.enums;

public enum EAdsType {
    ADMOB,
    MOBILE_CORE,
    PESCA_SUB
}
