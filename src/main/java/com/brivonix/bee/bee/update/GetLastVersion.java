/*
 * Fetches the latest app version record from the server and turns a JSON reply into a string map,
 * returning null whenever no usable record arrives.
 */
package com.brivonix.bee.bee.update;

import android.util.Log;

import com.brivonix.bee.bee.api.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetLastVersion {
    /**
     * Returns the keys version, name, url and mode only when the reply's rs is above zero; an
     * empty reply, an rs of zero or less, or any exception gives null.
     */
    public static HashMap<String, String> pullLastVersion() {
        HashMap<String, String> map = new HashMap<String, String>();
        Map<String, String> params = new HashMap<String, String>();
        String path = "http://bee-server.example:8888/index.php/memberapi/version";
        Log.i("更新地址", path);
        try {
            String result_str = HttpUtil.getResponseStr(path, params);
            if (!result_str.equals("")) {
                JSONObject jsonObj = new JSONObject(result_str);
                int rs = jsonObj.optInt("rs");
                if (rs > 0) {
                    map.put("version", jsonObj.optString("version"));
                    map.put("name", jsonObj.optString("name"));
                    map.put("url", jsonObj.optString("url"));
                    // A missing mode falls back to the string "0".
                    map.put("mode", jsonObj.optString("mode", "0"));
                    return map;
                }
            }
        } catch (Exception e) {
            Log.i("mylog", "网络错误或者无法解析的json");
        }
        return null;
    }
}
