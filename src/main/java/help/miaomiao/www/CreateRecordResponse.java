/*
 * Gson envelope holding the single CatRecord that the server returns for a created record. Code 0,
 * or a missing code, counts as success.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

public class CreateRecordResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private CatRecord data;

    @SerializedName("msg")
    private String msg;

    public int getCode() { return code; }
    public CatRecord getData() { return data; }
    public String getMsg() { return msg; }
    public boolean isSuccess() { return code == 0; }
}
