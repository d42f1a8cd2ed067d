/*
 * Turns a backend planned-arrival time and a trigger policy into one-shot alarms that broadcast
 * ETA update events at chosen fractions of the remaining travel time. startEtaUpdates clears
 * earlier alarms, records the id the broadcasts carry, parses the arrival time and policy JSON,
 * and hands one TriggerPolicy to scheduleUpdateEvents. scheduleUpdateEvents turns each percentage
 * into a delay for scheduleTrigger. Every PendingIntent created is kept so
 * cancelAllPendingTriggers and cleanUp can cancel it. One shared instance holds this state across
 * calls.
 */
package com.galritro.apac.smartjobs.workflow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class JobProgressUpdater {

    /**
     * Shared instance; cleanUp sets it back to null so the next getInstance builds a new one with
     * a fresh Context.
     */
    static JobProgressUpdater instance;

    Context               context;
    /**
     * Every PendingIntent handed to the AlarmManager since the last cancel;
     * cancelAllPendingTriggers cancels and empties it.
     */
    List<PendingIntent>   scheduledIntents = new ArrayList<>();
    AlarmManager          alarmManager     = null;
    /**
     * Id put into every update broadcast; startEtaUpdates sets it before scheduling because
     * getUpdateBroadcastIntent reads it when each trigger is created.
     */
    String                externalId       = null;

    // ------------------------------------------
    // Singleton Things
    // ------------------------------------------
    private JobProgressUpdater(Context c){
        this.context = c;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The context is used only when the instance is first built; later calls return the existing
     * instance whatever context they pass.
     */
    public static JobProgressUpdater getInstance(Context c){
        if(instance == null){
            instance = new JobProgressUpdater(c);
        }
        return instance;
    }

    // ------------------------------------------
    // Event Management
    // ------------------------------------------
    public void startEtaUpdates(String gResultJson,
                                String triggerPolicyJson,
                                String etcaId) {
        // Cancelling first makes each call replace the previous schedule instead of adding to it,
        // and also leaves no alarms when parsing below fails or returns early.
        cancelAllPendingTriggers();
        this.externalId = etcaId;

        if (gResultJson != null) {
            try {
                JSONArray gResult = new JSONArray(gResultJson);
                // Only the first element of the result array is read.
                JSONObject result = gResult.getJSONObject(0);
                if(!result.has("plannedArrival")){
                    Timber.i("No ETA value received from backend. Not calculating ETA updates!");
                    return;
                }
                String etaPlainISO = result.getString("plannedArrival");
                DateTime plannedArrival = DateTime.parse(etaPlainISO);
                DateTime nowDate = DateTime.now();
                // Remaining time in milliseconds; zero or less means the arrival has already
                // passed, so nothing is scheduled.
                long xETA = plannedArrival.getMillis() - nowDate.getMillis();
                if(xETA <= 0){
                    Timber.i("ETA value is before now. Not calculating ETA updates!");
                    return;
                }
                // Integer division truncates to whole minutes: an arrival 90 minutes 30 seconds
                // ahead gives 5,430,000 ms and so 90.
                int originalETAMinutes = (int) (xETA / 60000);

                Timber.i("ETA recieved from backed: " + originalETAMinutes + " Mins");

                // Parse Trigger Policy
                JSONObject triggerConfig = new JSONObject(triggerPolicyJson);
                JSONArray updates = triggerConfig.getJSONArray("updates");
                // The policy's condition minutes come from the "upperBound" key; with a directly
                // supplied policy that condition is never consulted.
                int lowerBound = triggerConfig.getInt("upperBound");
                int size = updates.length();
                int[] triggerPercentages = new int[size];
                // Fractions become whole percentages by truncation, so 0.5 becomes 50 and 0.75
                // becomes 75.
                for(int i = 0; i < size; i++){
                    double updateRaw = updates.getDouble(i);
                    triggerPercentages[i] = (int) (updateRaw * 100d);
                }
                TriggerPolicy tPolicy = new TriggerPolicy(lowerBound, triggerPercentages);

                // Passing the policy directly skips the list-based selection in
                // scheduleUpdateEvents.
                scheduleUpdateEvents(originalETAMinutes, null, tPolicy);

            } catch (Exception e){
                // Any malformed JSON, missing key or unparsable date ends here and is only logged.
                Timber.i("Error parsing for ETA config : %s", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void scheduleUpdateEvents(int originalETAMinutes,
                                      List<TriggerPolicy> tPolicies,
                                      TriggerPolicy tPolicyDirect){
        // Schedules every trigger of the selected policy; a directly supplied policy
        // takes precedence, otherwise the first policy whose condition the ETA meets is used.
        TriggerPolicy policy = tPolicyDirect;

        if(policy == null) {
            // Example: policies with conditions 60, 30 and -1 sort as 60, 30, -1; an ETA of 45
            // fails 60 and selects 30, while -1 matches any ETA of zero or more.
            Collections.sort(tPolicies, new TriggerPolicy()); // sort DESC of ETA
            Timber.i("Current supplied policies = %s", tPolicies.size());
            for (TriggerPolicy tPol : tPolicies) {
                Timber.i("Checking Original ETA = %s policy condition = %s", originalETAMinutes, tPol.conditionETAMinutes);
                if (originalETAMinutes >= tPol.conditionETAMinutes) {
                    Timber.i("POLICY SELECTED! [ETA %s >=  Policy %s]", originalETAMinutes, tPol.conditionETAMinutes);
                    policy = tPol;
                    break;
                }
            }
        }

        if (policy != null) {
            Timber.i("Selected policy has %s triggers", policy.triggerPercentages.length);
            policy.isSelected = true;
            for (int perc : policy.triggerPercentages) {
                // Example: an ETA of 90 minutes at 50% gives 90 / 100 * 50 = 45 minutes, truncated
                // to whole minutes.
                int scheduleInMinutes = (int)(originalETAMinutes / 100f * perc);

                Timber.i("Scheduling trigger for %s minutes [%s%%]", scheduleInMinutes, perc);
                scheduleTrigger(perc, scheduleInMinutes);
            }
        } else {
            Timber.e("No policy selected! Please check if default (-1) policy was supplied!!");
        }
    }

    /**
     * The percentage is the request code. Intents differing only in extras match, so two triggers
     * with the same percentage share one PendingIntent and the later set replaces the earlier
     * alarm; FLAG_UPDATE_CURRENT refreshes its extras to the current externalId.
     */
    private void scheduleTrigger(int uniqueId, int scheduleInMinutes){
        PendingIntent uIntent =
                PendingIntent.getBroadcast(context,
                        uniqueId,
                        getUpdateBroadcastIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes do not move the
        // alarm, and it wakes the device when due.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + scheduleInMinutes * 60 * 1000,
                uIntent
        );

        scheduledIntents.add(uIntent);
    }

    /**
     * Only alarms this instance recorded are cancelled; emptying the list makes a second call do
     * nothing.
     */
    public void cancelAllPendingTriggers(){
        Timber.i("Clearing %s  triggers.", scheduledIntents.size());
        for (PendingIntent pen : scheduledIntents){
            alarmManager.cancel(pen);
        }
        scheduledIntents.clear();
    }

    /**
     * Leaves this object without a Context and detaches it from getInstance, which will build a
     * new instance next time.
     */
    public void cleanUp() {
        cancelAllPendingTriggers();
        context = null;
        externalId = null;
        instance = null;
    }

    // ------------------------------------------
    // Helpers
    // ------------------------------------------
    private Intent getUpdateBroadcastIntent() {
        // Same action LocationMonitor broadcasts; "receive.action" set to "eta.update" tells the
        // receiver which kind of event arrived.
        Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        intent.putExtra("receive.action", "eta.update");
        intent.putExtra("id", externalId);

        return intent;
    }

    // ------------------------------------------
    // Models
    // ------------------------------------------
    public static class TriggerPolicy implements Comparator {
        /**
         * Minimum original ETA in minutes for this policy to be picked from a list.
         */
        int conditionETAMinutes;
        /**
         * Percentages of the original ETA at which triggers fire; 50 means halfway.
         */
        int[] triggerPercentages;
        /**
         * Set true by scheduleUpdateEvents on the policy it chooses.
         */
        boolean isSelected = false;

        public TriggerPolicy(){
            // Used as a comparator only
        }

        public TriggerPolicy(
                int conditionETAMinutes, int[] triggerPercentages) {
            this.conditionETAMinutes = conditionETAMinutes;
            this.triggerPercentages = triggerPercentages;
        }

        /**
         * Orders policies by conditionETAMinutes from largest to smallest, so the selection loop
         * meets the highest threshold the ETA satisfies first.
         */
        @Override
        public int compare(Object o1, Object o2) {
            // DESC order
            TriggerPolicy tPol1 = (TriggerPolicy) o1;
            TriggerPolicy tPol2 = (TriggerPolicy) o2;
            int etaToCompare1 = tPol1.conditionETAMinutes;
            int etaToCompare2 = tPol2.conditionETAMinutes;

            if(etaToCompare1 < etaToCompare2){
                return 1;
            } else if(etaToCompare1 > etaToCompare2){
                return -1;
            }

            return 0;
        }

        /**
         * Two policies are equal when their condition minutes match, whatever their percentages.
         */
        @Override
        public boolean equals(Object obj) {
            return ((TriggerPolicy) obj).conditionETAMinutes == this.conditionETAMinutes;
        }
    }
}
