// Stand-in for the ChartBoost ad service. No ad network is reached: it keeps the app's id,
// signature and install, caches interstitials by location and records each one shown.
package com.chartboost.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChartBoost {
    private static ChartBoost shared;

    public String appId;
    public String appSignature;
    public boolean installed;
    public final Set<String> cached = new HashSet<String>();
    public final List<String> shown = new ArrayList<String>();

    public static synchronized ChartBoost getSharedChartBoost(Context context) {
        if (shared == null) {
            shared = new ChartBoost();
        }
        return shared;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    public void install() {
        installed = true;
    }

    public void cacheInterstitial(String location) {
        cached.add(location);
    }

    public void showInterstitial(String location) {
        cached.remove(location);
        shown.add(location);
    }
}
