/*
 * Gson envelope whose data is a list of CatIdentity. Code 0, or a reply without a code key, counts
 * as success; data stays null when absent.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatsResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private List<CatIdentity> data;

    @SerializedName("msg")
    private String msg;

    public int getCode() { return code; }
    public List<CatIdentity> getData() { return data; }
    public String getMsg() { return msg; }
    public boolean isSuccess() { return code == 0; }
}
