/*
 * Stand-in for LuaState of LuaJava (org.keplerproject.luajava), which no registry serves here.
 * It hands the work on to the Lua 5.1 of party.iroiro.luajava (lua51 with its desktop natives):
 * one Lua state whose stack the methods below work on, with the return codes of the Lua C API
 * (0 for success, else the error message is left on the stack). openLibs() also installs the
 * luajava library that scripts use (see LuaJavaLib). Its methods take the state's lock, as the
 * luajava proxies' calls do, so threads use the state in turn. Only the members the project calls.
 */
package org.keplerproject.luajava;

import java.nio.ByteBuffer;

import party.iroiro.luajava.AbstractLua;
import party.iroiro.luajava.Lua;
import party.iroiro.luajava.lua51.Lua51;

public class LuaState {
    /** Lua type codes, as lua_type gives them. */
    public static final Integer LUA_TNIL = 0;
    public static final Integer LUA_TTABLE = 5;

    private final State main;
    /**
     * The Lua thread the stack methods work on: the main state, or, while a JavaFunction runs, the
     * thread (coroutine) that called it.
     */
    private Lua lua;

    LuaState() {
        main = new State();
        lua = main;
    }

    /** Opens the standard Lua libraries and the luajava library. */
    public synchronized void openLibs() {
        lua.checkStack(1);
        lua.getLuaNatives().luaL_openlibs(lua.getPointer());
        LuaJavaLib.open(this, lua);
    }

    public synchronized void close() {
        main.close();
    }

    public synchronized int LdoString(String script) {
        lua.checkStack(1);
        return lua.getLuaNatives().luaL_dostring(lua.getPointer(), script);
    }

    /** Compiles a chunk and pushes it as a function, or pushes the error message. */
    public synchronized int LloadBuffer(byte[] buff, String name) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(buff.length);
        buffer.put(buff).flip();
        lua.checkStack(1);
        return lua.getLuaNatives().luaJ_loadbuffer(lua.getPointer(), buffer, buff.length, name);
    }

    public synchronized int pcall(int nArgs, int nResults, int errFunc) {
        lua.checkStack(Math.max(nResults - nArgs - 1, 0));
        return lua.getLuaNatives().lua_pcall(lua.getPointer(), nArgs, nResults, errFunc);
    }

    public synchronized int getTop() {
        return lua.getTop();
    }

    public synchronized void pop(int n) {
        lua.pop(n);
    }

    public synchronized void pushValue(int index) {
        lua.pushValue(index);
    }

    public synchronized void pushNil() {
        lua.pushNil();
    }

    public synchronized void pushNumber(double number) {
        lua.push(number);
    }

    public synchronized void pushString(String string) {
        lua.push(string);
    }

    /** Pushes a Java object, whose public methods and fields Lua code can then use. */
    public synchronized void pushJavaObject(Object object) {
        lua.pushJavaObject(object);
    }

    /** Pushes a function that Lua can call; it runs the JavaFunction's execute(). */
    public synchronized void pushJavaFunction(JavaFunction function) {
        lua.push(L -> call(function, L));
    }

    /** Like lua_tostring: a number is converted in place, any other non-string gives null. */
    public synchronized String toString(int index) {
        return lua.toString(index);
    }

    public synchronized boolean toBoolean(int index) {
        return lua.toBoolean(index);
    }

    public synchronized void getGlobal(String name) {
        lua.getGlobal(name);
    }

    public synchronized void setGlobal(String name) {
        lua.setGlobal(name);
    }

    public synchronized void getField(int index, String key) {
        lua.getField(index, key);
    }

    public synchronized void newTable() {
        lua.newTable();
    }

    public synchronized void setTable(int index) {
        lua.setTable(index);
    }

    public synchronized void rawSetI(int index, int n) {
        lua.rawSetI(index, n);
    }

    public synchronized int objLen(int index) {
        return lua.rawLength(index);
    }

    public synchronized int next(int index) {
        return lua.next(index);
    }

    /** The value of a global. */
    public synchronized LuaObject getLuaObject(String globalName) {
        lua.getGlobal(globalName);
        return new LuaObject(this, lua.get());
    }

    /** The value at a stack index, which stays on the stack. */
    public synchronized LuaObject getLuaObject(int index) {
        lua.pushValue(index);
        return new LuaObject(this, lua.get());
    }

    /** The Lua thread that the stack methods currently work on. */
    Lua current() {
        return lua;
    }

    Lua main() {
        return main;
    }

    /**
     * Runs a JavaFunction on the stack of the Lua thread that called it; a LuaException becomes a
     * Lua error with its message.
     */
    private int call(JavaFunction function, Lua caller) {
        Lua previous = lua;
        lua = caller;
        try {
            return function.execute();
        } catch (LuaException e) {
            caller.push(String.valueOf(e.getMessage()));
            return -1;
        } finally {
            lua = previous;
        }
    }

    /**
     * The party.iroiro Lua 5.1 state. A LuaObject handed to Lua, such as one a Java method called
     * from Lua returns, arrives as the Lua value it refers to.
     */
    private static final class State extends Lua51 {
        State() {
            super();
        }

        private State(long L, int id, AbstractLua mainThread) {
            super(L, id, mainThread);
        }

        @Override
        protected AbstractLua newThread(long L, int id, AbstractLua mainThread) {
            return new State(L, id, mainThread);
        }

        @Override
        public void push(Object object, Conversion degree) {
            if (object instanceof LuaObject) {
                checkStack(1);
                ((LuaObject) object).value.push(this);
            } else {
                super.push(object, degree);
            }
        }
    }
}
