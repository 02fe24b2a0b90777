// Stand-in for the SDK's input-tips query: the keyword typed so far.
package com.amap.api.services.help;

public class InputtipsQuery {

    final String keyword;

    /** Android's Geocoder has no city filter, so the city is not kept. */
    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }

    /** Without a city filter there is nothing to limit. */
    public void setCityLimit(boolean cityLimit) {
    }
}
