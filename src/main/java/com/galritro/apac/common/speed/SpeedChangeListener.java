/*
 * Speed-state callbacks that SpeedController posts on its handler; only onSpeedUnavailable gets no
 * event.
 */
package com.galritro.apac.common.speed;

/*
 * Interface to notify Speed changes
 */
public interface SpeedChangeListener {
    void onOverSpeed(SpeedEvent event);

    void onOverSpeedTimeExceed(SpeedEvent event);

    void onSpeedUnderLimit(SpeedEvent event);

    void onSpeedUnavailable();
}
