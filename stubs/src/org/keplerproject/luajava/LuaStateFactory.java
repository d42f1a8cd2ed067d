/*
 * Stand-in for LuaStateFactory of LuaJava (org.keplerproject.luajava), which no registry serves
 * here: it makes new Lua states. Only the members the project calls.
 */
package org.keplerproject.luajava;

public final class LuaStateFactory {
    private LuaStateFactory() {
    }

    /** A new Lua 5.1 state with no libraries open yet (see LuaState.openLibs). */
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
