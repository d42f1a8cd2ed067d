/*
 * Turns LiveData queries from the config DAO into enabled or disabled callbacks. The first
 * function joins an enabled flag and a disable-trigger flag through zipLiveData; the tracking
 * variant watches one flag over three codes. Callbacks run again on each new emission while the
 * owner is active.
 */
package com.galritro.apac.common.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.galritro.apac.common.db.CommonDatabase

fun observeIsServiceEnabled(
    lifecycleOwner: LifecycleOwner, commonDB: CommonDatabase, env: String, serviceCode: String, additionalServiceCode: String? = null,
    enabledAction: () -> Unit, disabledAction: () -> Unit
) {

    // The three-code query is used only when additionalServiceCode is given, but the disable
    // trigger is always checked for serviceCode alone; a pair such as (true, true) reaches
    // disabledAction.
    zipLiveData(
        if (additionalServiceCode == null) commonDB.configDao().isServiceEnabled(env, serviceCode) else commonDB.configDao()
            .isServiceEnabled(env, serviceCode, additionalServiceCode),
        commonDB.configDao().isServiceDisabledTriggered(env, serviceCode)
    ).observe(
        lifecycleOwner,
        Observer<Pair<Boolean, Boolean>> { (isEnabled, isDisabledTriggered) ->
            if (isEnabled && !isDisabledTriggered) {
                enabledAction.invoke()
            } else {
                disabledAction.invoke()
            }
        }
    )
}

/**
 * Null counts as not yet delivered, so nothing is emitted until both sources hold non-null values;
 * after that, each emission from either side re-emits the pair with the other side's latest value.
 */
fun <A, B> zipLiveData(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A, B>> {
    return MediatorLiveData<Pair<A, B>>().also { result ->
        var lastA: A? = null
        var lastB: B? = null

        // Emits only once both sources have delivered a value
        fun update() {
            val localLastA = lastA
            val localLastB = lastB
            if (localLastA != null && localLastB != null)
                result.value = Pair(localLastA, localLastB)
        }

        result.addSource(a) { lastA = it; update() }
        result.addSource(b) { lastB = it; update() }
    }
}

fun observeIsServiceEnabledForTracking(
    lifecycleOwner: LifecycleOwner, commonDB: CommonDatabase, env: String, serviceA: String, serviceB: String, serviceC: String,
    enabledAction: () -> Unit, disabledAction: () -> Unit
) {
    commonDB.configDao().isServiceEnabled(env, serviceA, serviceB, serviceC).observe(
        lifecycleOwner, Observer<Boolean> { isServiceEnabled ->
            if (isServiceEnabled) {
                enabledAction.invoke()
            } else {
                disabledAction.invoke()
            }
        }
    )
}
