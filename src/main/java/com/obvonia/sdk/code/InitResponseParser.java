package com.obvonia.sdk.code;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class InitResponseParser {

    /**
     * 解析 init 接口返回的 JSON 字符串，提取 d字段和 session 内 idle 字段。
     *
     * @param json 输入的 JSON 字符串
     * @return 包含 d 值及 idle 值的结果，解析失败时返回 null
     */
    @Nullable
    public static InitResponse parseInitResponse(String json) {
        try {
            // Missing fields default to 0 through the opt methods; only malformed JSON returns
            // null.
            JSONObject rootInit = new JSONObject(json);
            int dValue = rootInit.optInt("d");

            int idle = 0;
            JSONObject sessionInit = rootInit.optJSONObject("session");
            if (sessionInit != null) {
                idle = sessionInit.optInt("idle");
            }
            InitResponse result = new InitResponse();
            result.debug = dValue;
            result.idle = idle;
            return result;
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return null;
        }
    }
}
