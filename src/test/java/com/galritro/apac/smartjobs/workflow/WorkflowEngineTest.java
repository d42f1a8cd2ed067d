/*
 * Runs WorkflowEngine under Robolectric against the app's database and assets. A workflow.lua row
 * in the config table is loaded in place of the asset module. The script's onDestroy runs when
 * WorkflowActivity is destroyed, and its Lua error does not escape. Thousands of onReceive calls
 * succeed, and a missing module fails with a LuaException. tearDown closes the engine field with
 * no null check, so every test assigns it.
 */
package com.galritro.apac.smartjobs.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaException;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkflowEngineTest {

    /**
     * The cast holds only if Robolectric builds the manifest's application as SJApplication, which
     * supplies commonUtils and getEngine.
     */
    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
    private WorkflowEngine engine;

    @After
    public void tearDown() {
        engine.close();
        // the app's database outlives the test: later tests run the asset's workflow
        CommonDatabase.get(app).configDao().delete(app.commonUtils.environment(), "SMARTJOBS", "workflow.lua");
    }

    @Test
    public void aModuleComesFromTheConfigTableBeforeTheAssetsFolder() throws Exception {
        // No config row exists yet, so the module comes from the asset, whose version is 1.0.0.
        engine = new WorkflowEngine(app);
        engine.loadRules("workflow");
        assertEquals("1.0.0", engine.version());
        // Closed here because the field is overwritten next, and tearDown closes only the last
        // engine stored in it.
        engine.close();

        CommonDatabase.get(app).configDao().add(new Config(app.commonUtils.environment(), "SMARTJOBS",
                "workflow.lua", "version = \"from-config\"", null, "REMOTE"));
        engine = new WorkflowEngine(app);
        engine.loadRules("workflow");
        // The row's script only sets the global version, so this value shows that the row was
        // loaded instead of the asset.
        assertEquals("from-config", engine.version());
    }

    @Test
    public void theScriptsOnDestroyRunsWhenTheWorkflowScreenIsDestroyedAndItsErrorIsOnlyLogged() throws Exception {
        // onDestroy writes CurrentStep before it raises the Lua error "late", so the stored value
        // shows the handler ran up to the error.
        CommonDatabase.get(app).configDao().add(new Config(app.commonUtils.environment(), "SMARTJOBS", "workflow.lua",
                "version = \"1\"\nfunction onCreate() workflowAPI:restoreGlobalWorkflowState() end\n"
                + "function onDestroy() workflowAPI:setWorkflowStateValue(\"CurrentStep\", \"destroyed\") error(\"late\") end", null, "REMOTE"));
        ActivityController<WorkflowActivity> screen = Robolectric.buildActivity(WorkflowActivity.class).create();
        // Gives the created screen an engine for the workflow module; that engine is the one the
        // screen's destroy closes.
        app.getEngine(screen.get(), "workflow");

        // Destroying must not throw, even though onDestroy raises an error; otherwise the test
        // fails here.
        screen.destroy();
        engine = new WorkflowEngine(app); // the screen's engine is closed; tearDown closes this one

        assertEquals("destroyed", SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentStep").get(0).getValue());
    }

    @Test
    public void aHandlerRunsAsOftenAsBroadcastsArrive() throws Exception {
        CommonDatabase.get(app).configDao().add(new Config(app.commonUtils.environment(), "SMARTJOBS", "workflow.lua",
                "version = \"1\"\nfunction onReceive(data) end", null, "REMOTE"));
        engine = new WorkflowEngine(app);
        engine.loadRules("workflow");

        // more calls than the Lua stack has room for results left behind
        for (int i = 0; i < 5000; i++) {
            // There is no assertion, so the test fails only if one of these calls throws.
            engine.onReceive(null);
        }
    }

    @Test
    public void aModuleFoundNowhereFailsWithTheLoadersErrorText() throws Exception {
        engine = new WorkflowEngine(app);
        try {
            // Neither the config table nor the assets hold this module, so loading must throw.
            engine.loadRules("no_such_workflow");
            fail("loaded a module that does not exist");
        } catch (LuaException e) {
            // The message must hold Lua's require error text, a "Cannot load module" line, and the
            // file name that was tried.
            assertTrue(e.getMessage(), e.getMessage().contains("module 'no_such_workflow' not found"));
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot load module no_such_workflow:"));
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_workflow.lua"));
        }
    }
}
