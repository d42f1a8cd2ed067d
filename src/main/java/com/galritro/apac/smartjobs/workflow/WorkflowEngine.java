package com.galritro.apac.smartjobs.workflow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;
import com.galritro.apac.smartjobs.utils.WorkflowAPI;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

import timber.log.Timber;

/**
 * Hosts one Lua state that loads workflow scripts and calls their onCreate, onResume, onDestroy,
 * onActivityResult and onReceive globals.
 */
public class WorkflowEngine {

    private static final String ENGINE_SOURCE = "workflow";
    private LuaState L;
    private LuaObject onCreateFn = null;
    private LuaObject onResumeFn = null;
    private LuaObject onDestroyFn = null;
    private LuaObject onActivityResultFn = null;
    private LuaObject onReceiveFn = null;
    private Context application;

    public WorkflowEngine(final Context context) throws LuaException {
        this.application = context;
        final SJSettingsProvider sjSettingsProvider = ((SJApplication) context.getApplicationContext()).sjSettingsProvider;
        Timber.i("Starting Workflow engine");
        L = LuaStateFactory.newLuaState();
        L.openLibs();

        // Custom Lua function to grab require-ed files from the DB settings table.
        // If that fails, try loading a local asset
        JavaFunction lookupScript = new JavaFunction(L) {

            @Override
            public int execute() throws LuaException {
                // A package loader is called with the module name as its only argument.
                String scriptModule = L.toString(-1);
                Timber.d("Attempting to load workflow script: %s", scriptModule);

                byte[] buff = null;
                try {
                    // look in the settings table for this script.
                    String settingsContents = sjSettingsProvider.getString(scriptModule + ".lua", "SMARTJOBS");
                    // An empty settings value counts as absent, so lookup falls through to the
                    // assets folder.
                    if (settingsContents != null && settingsContents.length() > 0) {
                        buff = settingsContents.getBytes();
                        Timber.d("Loaded %s.lua from the settings DB (length %s bytes )", scriptModule, buff.length);
                    }

                    // if unsuccessful look in the assets folder...
                    if (buff == null || buff.length == 0) {
                        buff = readAll(context.getAssets().open(scriptModule + ".lua"));
                        Timber.d("Loaded %s.lua from the assets folder (length %s bytes)", scriptModule, buff.length);
                    }

                    // On success this pushes the compiled chunk, which the loader returns for
                    // require to run.
                    L.LloadBuffer(buff, scriptModule);
                    // return contents
                } catch (Exception e) {
                    ByteArrayOutputStream err = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(err));
                    Timber.e(e, "Failed to load %s.lua from anywhere", scriptModule);
                    // Returning a string tells require that this loader did not find the module,
                    // and the text becomes part of its error message.
                    L.pushString("Cannot load module " + scriptModule + ":\n" + err.toString());
                }

                // Always exactly one result: either the chunk or the error string.
                return 1;
            }
        };
        // The loader is appended after the existing entries, so Lua's own preload and file
        // searchers are tried before the settings table and assets.
        L.getGlobal("package");     // push package
        L.getField(-1, "loaders");   // push package.loaders
        int i = L.objLen(-1);        // get #package.loaders
        L.pushJavaFunction(lookupScript); // push in value
        L.rawSetI(-2, i + 1);    // package.loaders[n + 1] = lookupLuaScript
        L.pop(1);
    }

    // Reads a stream until the end and returns byte buffer
    private static byte[] readAll(InputStream input) throws Exception {
        if (null == input) {
            throw new IllegalArgumentException("Input stream is null");
        }
        // Reads in 4096-byte chunks until read() returns -1; a zero-length stream gives an empty
        // array.
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];

        while (true) {
            int read = input.read(buffer);
            if (-1 == read) {
                break;
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * require caches the result in package.loaded, so a second call with the same name does not
     * re-run the script.
     */
    public void loadRules(String loadScript) throws LuaException {
        synchronized (L) {
            // The name is placed inside a double-quoted Lua string, so it must not contain a
            // double quote, backslash or newline.
            if (L.LdoString("return require \"" + loadScript + "\"") != 0) {
                throw new LuaException("Error loading the lua engine: " + L.toString(-1));
            }
        }
    }

    /**
     * Reads the global 'version' that the loaded rules are expected to set; fails if loadRules has
     * not run.
     */
    public String version() throws LuaException {
        String version;
        synchronized (L) {
            LuaObject vObj = L.getLuaObject("version");
            if (vObj != null && vObj.isString()) {
                version = vObj.getString();

                return version;
            } else {
                throw new LuaException("Failed to locate workflow 'version' string.  Has the rule source been loaded?");
            }
        }
    }

    /*
     * debug showObject
     */
    @SuppressWarnings("unused")
    private void showObject(LuaObject lObj, int indent) throws LuaException {
        synchronized (L) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= indent; i++) {
                sb.append(">>>");
            }
            if (lObj == null || lObj.type() == LuaState.LUA_TNIL.intValue()) {
                System.out.println(sb + " Object is NIL");
                return;
            }

            lObj.push();
            L.pushNil();

            // Standard table walk: lua_next pops the key and pushes the next key and value until
            // it returns 0.
            while (L.next(-2) != 0) {
                // The key is copied before toString, because converting a numeric key in place
                // would corrupt the traversal.
                L.pushValue(-2);

                String key = L.toString(-1);
                LuaObject val = L.getLuaObject(-2);
                System.out.println(sb + " " + key + " = " + val.toString());
                if (val.type() == LuaState.LUA_TTABLE.intValue()) {
                    showObject(val, 1 + indent);
                }

                // Drops the key copy and the value, leaving the original key for the next call to
                // next.
                L.pop(2);
            }
            // Pops the table pushed by lObj.push().
            L.pop(1);
            System.out.println();
        }
    }

    /**
     * Registers the workflow API, loads the rules and executes the onCreate() handler within the Lua state.
     */
    public void init(WorkflowActivity activity, String loadScript) throws LuaException {
        SJApplication app = (SJApplication) application;
        app.setWebServiceCredentials();

        WorkflowAPI api = new WorkflowAPI(app, activity, this);
        // workflowAPI is set before the rules are loaded, so script code can use it at load time
        // as well as from handlers.
        L.pushJavaObject(api);
        L.setGlobal("workflowAPI");

        // decide whether to use a hotload file, or the default workflow file.
        if (loadScript == null) {
            loadRules(ENGINE_SOURCE);
        } else {
            loadRules(loadScript);
        }

        // Read only after loadRules, because the script defines 'version'.
        LuaObject vObj = L.getLuaObject("version");
        app.setCompanyWorkflowVersion(vObj.getString());

        onCreate();
    }

    public void close() {
        L.close();
    }

    public void onCreate() throws LuaException {
        // The xpcall wrapper is compiled once and cached; the handler global itself is looked up
        // on each call, so redefining onCreate in Lua still takes effect.
        if (onCreateFn == null) {
            /* Wrap onCreate function in a Lua closure via xpcall, placing the returned
             * LuaObject of the closure into onCreateFn for reuse.
             */
            synchronized (L) {
                // debug.traceback runs as the xpcall message handler, so the traceback is taken
                // before the stack unwinds and is lost.
                if (L.LdoString("return function() return xpcall(onCreate, function(err) return debug.traceback(err) end) end") != 0) {
                    throw new LuaException("Failed to wrap workflow 'onCreate' function. " + L.toString(-1));
                }
                onCreateFn = L.getLuaObject(-1);
            }
        }

        onCreateFn.push(); // Push closure onto the stack, then call it
        // Exactly two results are requested: xpcall's status and either the first handler return
        // value or the traceback. A non-zero status here means xpcall itself failed.
        if (L.pcall(0, 2, 0) != 0) {
            // may also be an LUA_ERRMEM error
            throw new LuaException("Error when executing xpcall wrapped onCreate(): " + L.toString(-1));
        }
        // Lua: If there are no errors during the call, xpcall returns true plus any values returned by the call to onCreate.
        boolean success = L.toBoolean(-2);
        // Lua: In case of errors, xpcall returns false plus the result from the error handler.
        String result = L.toString(-1);
        L.pop(2);

        if (!success) {
            LuaException err = new LuaException("WorkflowEngine.onCreate() " + result);
            err.setLuaTrace(result);
            throw err;
        }
    }

    /**
     * Executes the onResume() handler within the Lua state.
     */
    public void onResume() throws LuaException {
        if (onResumeFn == null) {
            /* Wrap onResume function in a Lua closure via xpcall, placing the returned
             * LuaObject of the closure into onResumeFn for reuse.
             */
            synchronized (L) {
                if (L.LdoString("return function() return xpcall(onResume, function(err) return debug.traceback(err) end) end") != 0) {
                    throw new LuaException("Failed to wrap workflow 'onResume' function. " + L.toString(-1));
                }
                onResumeFn = L.getLuaObject(-1);
            }
        }

        onResumeFn.push(); // Push closure onto the stack, then call it
        if (L.pcall(0, 2, 0) != 0) {
            // may also be an LUA_ERRMEM error
            throw new LuaException("Error when executing xpcall wrapped onResume(): " + L.toString(-1));
        }
        // Lua: If there are no errors during the call, xpcall returns true plus any values returned by the call to onResume.
        boolean success = L.toBoolean(-2);
        // Lua: In case of errors, xpcall returns false plus the result from the error handler.
        String result = L.toString(-1);
        L.pop(2);

        if (!success) {
            LuaException err = new LuaException("WorkflowEngine.onResume() " + result);
            err.setLuaTrace(result);
            throw err;
        }
    }

    /**
     * Executes the onDestroy() handler within the Lua state.
     */
    public void onDestroy() throws LuaException {
        if (onDestroyFn == null) {
            /* Wrap onDestroy function in a Lua closure via xpcall, placing the returned
             * LuaObject of the closure into onDestroyFn for reuse.
             */
            synchronized (L) {
                if (L.LdoString("return function() return xpcall(onDestroy, function(err) return debug.traceback(err) end) end") != 0) {
                    throw new LuaException("Failed to wrap workflow 'onDestroy' function. " + L.toString(-1));
                }
                onDestroyFn = L.getLuaObject(-1);
            }
        }

        onDestroyFn.push(); // Push closure onto the stack, then call it
        if (L.pcall(0, 2, 0) != 0) {
            // may also be an LUA_ERRMEM error
            throw new LuaException("Error when executing xpcall wrapped onDestroy(): " + L.toString(-1));
        }
        // Lua: If there are no errors during the call, xpcall returns true plus any values returned by the call to onDestroy.
        boolean success = L.toBoolean(-2);
        // Lua: In case of errors, xpcall returns false plus the result from the error handler.
        String result = L.toString(-1);
        L.pop(2);

        if (!success) {
            LuaException err = new LuaException("WorkflowEngine.onDestroy() " + result);
            err.setLuaTrace(result);
            throw err;
        }
    }

    /**
     * Executes the onActivityResult() handler within the Lua state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) throws LuaException {
        if (onActivityResultFn == null) {
            /* Wrap onActivityResult function in a Lua closure via xpcall, placing the returned
             * LuaObject of the closure into onActivityResultFn for reuse.
             */
            synchronized (L) {
                if (L.LdoString("return function(requestCode, resultCode, data) return xpcall(function() onActivityResult(requestCode, resultCode, data) end, function(err) return debug.traceback(err) end) end") != 0) {
                    throw new LuaException("Failed to wrap workflow 'onActivityResult' function. " + L.toString(-1));
                }
                onActivityResultFn = L.getLuaObject(-1);
            }
        }

        onActivityResultFn.push(); // Push closure onto the stack
        // Both codes reach Lua as numbers.
        L.pushNumber(requestCode); // Push request code
        L.pushNumber(resultCode); // Push result code
        // A null Intent is passed to the script as nil.
        if (data != null) {
            L.pushJavaObject(data); // Push data
        } else {
            L.pushNil();
        }
        // Call xpcall(function() onActivityResult(requestCode, resultCode, data) end, function(err) return debug.traceback(err) end) a closure
        if (L.pcall(3, 2, 0) != 0) {
            // may also be an LUA_ERRMEM error
            throw new LuaException("Error when executing xpcall wrapped onActivityResult(): " + L.toString(-1));
        }
        // Lua: If there are no errors during the call, xpcall returns true plus any values returned by the call to onActivityResult.
        boolean success = L.toBoolean(-2);
        // Lua: In case of errors, xpcall returns false plus the result from the error handler.
        String result = L.toString(-1);
        L.pop(2);

        if (!success) {
            LuaException err = new LuaException("WorkflowEngine.onActivityResult() " + result);
            err.setLuaTrace(result);
            throw err;
        }
    }

    public void onReceive(Intent in_intent) throws LuaException {
        if (onReceiveFn == null) {
            /* Wrap onReceive function in a Lua closure via xpcall, placing the returned
             * LuaObject of the closure into onReceiveFn for reuse.
             */
            synchronized (L) {
                if (L.LdoString("return function(data) return xpcall(function() onReceive(data) end, function(err) return debug.traceback(err) end) end") != 0) {
                    throw new LuaException("Failed to wrap workflow 'onReceive' function. " + L.toString(-1));
                }
                onReceiveFn = L.getLuaObject(-1);
            }
        }

        onReceiveFn.push(); // Push closure onto the stack
        if (in_intent != null) {
            L.pushJavaObject(in_intent); // Push data
        } else {
            L.pushNil();
        }
        // Call xpcall(function() onReceive(data) end, function(err) return debug.traceback(err) end) a closure
        if (L.pcall(1, 2, 0) != 0) {
            // may also be an LUA_ERRMEM error
            throw new LuaException("Error when executing xpcall wrapped onReceive(): " + L.toString(-1));
        }
        // Lua: If there are no errors during the call, xpcall returns true plus any values returned by the call to onReceive.
        boolean success = L.toBoolean(-2);
        // Lua: In case of errors, xpcall returns false plus the result from the error handler.
        String result = L.toString(-1);
        L.pop(2);

        if (!success) {
            LuaException err = new LuaException("WorkflowEngine.onReceive() " + result);
            err.setLuaTrace(result);
            throw err;
        }
    }

    /*
     * extractStringMap - pull the key/value pairs of a Lua table into a Map
     */
    public Map<String, String> extractStringMap(LuaObject resultObj) {
        // Used to check that the walk below leaves the stack at its starting height.
        int topbefore = L.getTop();
        if (resultObj.isTable()) {
            Map<String, String> map = new HashMap<>();
            resultObj.push();
            L.pushNil();
            while (L.next(-2) != 0) {
                // Copied for the same reason as in showObject: toString on the original key could
                // change it in place and break next().
                L.pushValue(-2);

                String key = L.toString(-1);
                String val = L.toString(-2);
                map.put(key, val);

                L.pop(2);
            }
            // Pops the table pushed by resultObj.push().
            L.pop(1);

            if (topbefore != L.getTop()) {
                Timber.d("ERROR - WorkflowEngine::extractStringMap() stack is NOT aligned (old %s, new %s)", topbefore, L.getTop());
            }

            return map;
        } else {
            Timber.d("ERROR - not a Lua table");
        }

        return null;
    }

    /*
     * pushMap -
     *  Push the contents of the map on to the Lua stack.
     */
    public LuaObject pushMap(Map<String, String> values) {
        L.newTable();
        for (String key : values.keySet()) {
            L.pushString(key);

            // Null or empty values are stored as nil, which in Lua means the key is absent, so
            // those entries are dropped from the table.
            if (TextUtils.isEmpty(values.get(key))) {
                L.pushNil();
            } else {
                L.pushString(values.get(key));
            }
            // The table sits at -3, beneath the key and value; setTable pops both.
            L.setTable(-3);
        }

        return L.getLuaObject(-1);
    }
}
