/*
 * Maps HTTP verb names to four constants. fromString lowercases and trims its input before
 * comparing, so " Put " yields PUT.
 */
package net_utils.maken.com.netutils.enums;

public enum ERestMethod {

    GET("get"),

    POST("post"),

    PUT("put"),

    DELETE("delete");


    private String description;


    ERestMethod(final String description) {
        this.description = description;
    }

    public static ERestMethod fromString(String methodName) {
        final String mName = methodName.toLowerCase().trim();

        if(mName.equals(GET.description))
            return GET;

        if(mName.equals(POST.description))
            return POST;

        if(mName.equals(PUT.description))
            return PUT;

        if(mName.equals(DELETE.description))
            return DELETE;

        // Any name matching none of the four falls back to GET rather than failing.
        return GET;
    }
}
