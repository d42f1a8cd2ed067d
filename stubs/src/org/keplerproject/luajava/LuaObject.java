/*
 * Stand-in for LuaObject of LuaJava (org.keplerproject.luajava), which no registry serves here: a
 * Java handle on one Lua value (a party.iroiro LuaValue; tables and functions are held by
 * reference and freed once the handle is collected). Handed back to Lua, it arrives as that
 * value. Only the members the project calls.
 */
package org.keplerproject.luajava;

import party.iroiro.luajava.Lua;
import party.iroiro.luajava.value.LuaValue;

public class LuaObject {
    private final LuaState state;
    final LuaValue value;

    LuaObject(LuaState state, LuaValue value) {
        this.state = state;
        this.value = value;
    }

    /** Pushes the value onto the state's stack. */
    public void push() {
        synchronized (state) {
            Lua lua = state.current();
            lua.checkStack(1);
            value.push(lua);
        }
    }

    /** The Lua type code, as lua_type gives it (LuaState.LUA_TNIL, LuaState.LUA_TTABLE, ...). */
    public int type() {
        synchronized (state) {
            push();
            Lua lua = state.current();
            int type = lua.getLuaNatives().lua_type(lua.getPointer(), -1);
            lua.pop(1);
            return type;
        }
    }

    public boolean isTable() {
        return type() == LuaState.LUA_TTABLE;
    }

    /** True for a string, and for a number, which converts to one (as lua_isstring). */
    public boolean isString() {
        synchronized (state) {
            push();
            Lua lua = state.current();
            boolean isString = lua.getLuaNatives().lua_isstring(lua.getPointer(), -1) != 0;
            lua.pop(1);
            return isString;
        }
    }

    /** The string, or a number as a string; null for other values. */
    public String getString() {
        synchronized (state) {
            push();
            Lua lua = state.current();
            String string = lua.toString(-1);
            lua.pop(1);
            return string;
        }
    }

    /** The string or number as text; for other values their Lua type name. */
    @Override
    public String toString() {
        synchronized (state) {
            push();
            Lua lua = state.current();
            String text = lua.getLuaNatives().lua_isstring(lua.getPointer(), -1) != 0
                    ? lua.toString(-1)
                    : lua.getLuaNatives().luaL_typename(lua.getPointer(), -1);
            lua.pop(1);
            return text;
        }
    }
}
