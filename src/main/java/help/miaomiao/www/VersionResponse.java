/*
 * Gson envelope with just a code and a message; code 0, or a missing code, means success.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public boolean isSuccess() { return code == 0; }
}
