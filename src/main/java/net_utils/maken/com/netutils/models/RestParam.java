package net_utils.maken.com.netutils.models;

import net_utils.maken.com.netutils.enums.ERestParamType;

/**
 * One parameter of a RestRequest. Two params are equal when their names match, which is how
 * RestRequest.addValue finds the param to fill.
 */
public class RestParam {

    private String name;

    private String value;

    private boolean required;

    private ERestParamType paramType;

    public RestParam(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ERestParamType getParamType() {
        return this.paramType;
    }

    public void setParamType(ERestParamType paramType) {
        this.paramType = paramType;
    }

    /**
     * Clears the value so that the next use of the request starts empty.
     */
    public void invalidate() {
        this.value = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestParam that = (RestParam) o;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
