/*
 * Stand-in for LuaException of LuaJava (org.keplerproject.luajava), which no registry serves
 * here: an error from the Lua engine, with room for the Lua traceback taken when it happened.
 * Only the members the project calls.
 */
package org.keplerproject.luajava;

public class LuaException extends Exception {
    private String luaTrace;

    public LuaException(String message) {
        super(message);
    }

    public void setLuaTrace(String luaTrace) {
        this.luaTrace = luaTrace;
    }
}
