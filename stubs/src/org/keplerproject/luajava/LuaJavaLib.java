/*
 * Stand-in for the luajava library of LuaJava (org.keplerproject.luajava), which no registry
 * serves here: the global table `luajava` that Lua scripts use to reach Java.
 *   luajava.bindClass(className)             the class, for its static methods and fields
 *                                            (Class:method(...), Class.FIELD)
 *   luajava.newInstance(className, args...)  a new object, by the constructor the args fit
 *   luajava.createProxy(interfaceNames, t)   a Java object implementing the interfaces (names
 *                                            separated by commas) whose methods call the
 *                                            functions of the same name in table t, with the
 *                                            method's arguments (no self)
 * Class names are binary names (a nested class is Outer$Inner). Java objects in Lua are
 * party.iroiro's: obj:method(...) calls a public method, obj.field reads a public field.
 */
package org.keplerproject.luajava;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import party.iroiro.luajava.JuaAPI;
import party.iroiro.luajava.Lua;

final class LuaJavaLib {
    private LuaJavaLib() {
    }

    /** Sets the global `luajava` of the state. */
    static void open(LuaState state, Lua lua) {
        // This sets only three luajava functions. The library's luajava.new and luajava.loadLib
        // are missing, so a script that calls them fails by calling nil.
        lua.newTable();
        lua.push(LuaJavaLib::bindClass);
        lua.setField(-2, "bindClass");
        lua.push(LuaJavaLib::newInstance);
        lua.setField(-2, "newInstance");
        lua.push(L -> createProxy(state, L));
        lua.setField(-2, "createProxy");
        lua.setGlobal("luajava");
    }

    private static int bindClass(Lua L) {
        Class<?> clazz = classAt(L, 1, "bindClass");
        if (clazz == null) {
            return -1;
        }
        L.pushJavaClass(clazz);
        return 1;
    }

    private static int newInstance(Lua L) {
        Class<?> clazz = classAt(L, 1, "newInstance");
        if (clazz == null) {
            return -1;
        }
        // Matches the arguments above the class name to a public constructor and pushes the object.
        return JuaAPI.classNew(L.getId(), clazz, L.getTop() - 1);
    }

    private static int createProxy(LuaState state, Lua L) {
        String names = L.toString(1);
        if (names == null || !L.isTable(2)) {
            L.push("bad arguments to 'createProxy' (expecting interface names and a table)");
            return -1;
        }
        String[] split = names.split(",");
        Class<?>[] interfaces = new Class<?>[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                interfaces[i] = Class.forName(split[i].trim(), true, LuaJavaLib.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                L.push("createProxy: no interface " + split[i].trim());
                return -1;
            }
            if (!interfaces[i].isInterface()) {
                L.push("createProxy: " + split[i].trim() + " is not an interface");
                return -1;
            }
        }
        L.pushValue(2);
        int table = L.ref();
        L.pushJavaObject(Proxy.newProxyInstance(LuaJavaLib.class.getClassLoader(), interfaces,
                new TableHandler(state, table)));
        return 1;
    }

    /** The class named at a stack index, or null with an error message pushed. */
    private static Class<?> classAt(Lua L, int index, String function) {
        String name = L.toString(index);
        if (name == null) {
            L.push("bad argument #" + index + " to '" + function + "' (expecting a class name)");
            return null;
        }
        try {
            return Class.forName(name, true, LuaJavaLib.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            L.push(function + ": no class " + name);
            return null;
        }
    }

    /**
     * Calls, for each method of a proxy, the function of that name in the Lua table, on the main
     * Lua state; calls may come from any thread and take the state's lock in turn. A Lua error is
     * thrown as an UndeclaredThrowableException with the Lua message, around a LuaException.
     */
    private static final class TableHandler implements InvocationHandler {
        private final LuaState state;
        private final int table;

        TableHandler(LuaState state, int table) {
            this.state = state;
            this.table = table;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            synchronized (state) {
                Lua L = state.main();
                int top = L.getTop();
                try {
                    L.checkStack(2 + (args == null ? 0 : args.length));
                    L.refGet(table);
                    L.getField(-1, method.getName());
                    if (!L.isFunction(-1)) {
                        return objectMethod(proxy, method, args);
                    }
                    if (args != null) {
                        for (Object arg : args) {
                            L.push(arg, Lua.Conversion.SEMI);
                        }
                    }
                    boolean returns = method.getReturnType() != Void.TYPE;
                    int nArgs = args == null ? 0 : args.length;
                    if (L.getLuaNatives().lua_pcall(L.getPointer(), nArgs, returns ? 1 : 0, 0) != 0) {
                        String message = L.toString(-1);
                        throw new UndeclaredThrowableException(new LuaException(message), message);
                    }
                    return returns ? JuaAPI.convertFromLua(L, method.getReturnType(), -1) : null;
                } finally {
                    L.setTop(top);
                }
            }
        }

        /** equals, hashCode and toString of a proxy whose table does not define them. */
        private Object objectMethod(Object proxy, Method method, Object[] args) throws LuaException {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "LuaProxy@" + Integer.toHexString(System.identityHashCode(proxy));
                default:
                    throw new LuaException("The Lua table has no function " + method.getName());
            }
        }
    }
}
