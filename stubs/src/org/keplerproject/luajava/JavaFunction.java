/*
 * Stand-in for JavaFunction of LuaJava (org.keplerproject.luajava), which no registry serves here:
 * a function written in Java that Lua can call once LuaState.pushJavaFunction has pushed it.
 * Only the members the project calls.
 */
package org.keplerproject.luajava;

public abstract class JavaFunction {
    /** The state whose stack execute() works on. */
    protected final LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    /**
     * Called from Lua with the call's arguments on L's stack (the first at index 1, the last at
     * -1). It pushes its results and returns how many; a LuaException becomes a Lua error.
     */
    public abstract int execute() throws LuaException;
}
