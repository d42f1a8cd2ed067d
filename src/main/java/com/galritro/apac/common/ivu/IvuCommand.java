/*
 * Maps each IVU command to the fixed integer code that getCode returns.
 */
package com.galritro.apac.common.ivu;

public enum IvuCommand {
    MASS(1),
    ALLMASS(4),
    CONFIGDATA(5),
    LATLON(6);

    private int code;
    IvuCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
