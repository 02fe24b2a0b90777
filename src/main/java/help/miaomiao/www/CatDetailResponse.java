/*
 * Gson model for the cat detail answer: a numeric code, a message, and a data object holding one
 * CatIdentity and its list of CatRecord sightings.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatDetailResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private CatDetailData data;

    @SerializedName("msg")
    private String msg;

    public int getCode() { return code; }
    public CatDetailData getData() { return data; }
    public String getMsg() { return msg; }
    /**
     * Only a code of exactly 0 counts as success.
     */
    public boolean isSuccess() { return code == 0; }

    /**
     * Gson leaves either field null when the JSON omits it, so callers check before use.
     */
    public static class CatDetailData {
        @SerializedName("identity")
        private CatIdentity identity;

        @SerializedName("records")
        private List<CatRecord> records;

        public CatIdentity getIdentity() { return identity; }
        public List<CatRecord> getRecords() { return records; }
    }
}
