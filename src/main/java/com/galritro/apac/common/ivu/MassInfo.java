/*
 * Parses a list of string fields into a total mass and per-channel masses. The first field holds
 * channel names packed three characters each, the second the total, then one value per channel in
 * that order. A list shorter than two marks it invalid, leaving total at 0 and channels null.
 */
package com.galritro.apac.common.ivu;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MassInfo {
    private static final String TAG = "MassInfo";

    private boolean                   valid;
    private double                    total;
    private Map<String, Double> channels;

    public MassInfo(List<String> parts) {
        Log.i(TAG, "Values for allMass are " + parts);
        if(parts.size() < 2) {
            setValid(false);
        }
        else {
            setValid(true);
            String channelNames = parts.get(0).toString();
            total = Double.parseDouble(parts.get(1).toString());
            // Integer division drops a trailing partial name. With parts
            // ["ABCDEF","10.5","4","6.5"], length is 2, total is 10.5 and channels become
            // {ABC=4.0, DEF=6.5}. Fewer than length+2 parts makes get throw
            // IndexOutOfBoundsException.
            int length = channelNames.length() / 3;
            // A LinkedHashMap keeps channels in the order their names appear. A repeated name
            // keeps its first position but takes the later value.
            channels     = new LinkedHashMap<>();
            for(int i = 0; i < length; i++) {
                String name = channelNames.substring(i * 3, (i * 3) + 3);
                double val  = Double.parseDouble(parts.get(i + 2).toString());
                channels.put(name, val);
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public Map<String, Double> getChannels() {
        return channels;
    }

    public void setChannels(Map<String, Double> channels) {
        this.channels = channels;
    }

    @Override
    public String toString() {
        return valid ? "MassInfo [\n total=" + total + ", channels=" + channels + "]" : "MassInfo [invalid]";

    }


}
