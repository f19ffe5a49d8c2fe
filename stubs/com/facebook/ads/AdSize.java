// Stand-in for the ad service SDK, which is not rebuilt here: there is no ad server, so nothing loads and nothing is shown.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
