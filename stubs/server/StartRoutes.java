/*
 * Stand-in backend (see StandInServer): the paths of the app's start and home screen.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class StartRoutes {

    static void register() {
        // [{school_id, school_name, store_ids}]
        StandInServer.route("clientapi/school/getlist", r -> {
            JSONArray schools = new JSONArray();
            for (JSONObject school : StandInServer.data.rows("schools")) {
                StringBuilder ids = new StringBuilder();
                for (JSONObject store : StandInServer.data.where("stores", "school_id", school.optInt("school_id"))) {
                    ids.append(ids.length() == 0 ? "" : ",").append(store.optInt("store_id"));
                }
                schools.put(Data.obj("school_id", school.optInt("school_id"),
                        "school_name", school.optString("school_name"), "store_ids", ids.toString()));
            }
            return schools.toString();
        });
        // school_id -> {storelist: [store rows of that school]}
        StandInServer.route("shop/member/schoolstorelist", r -> Data.obj("storelist",
                Data.array(StandInServer.data.where("stores", "school_id", r.i("school_id")))).toString());
        // id -> member info with rs 1, or rs 0 and error
        StandInServer.route("clientapi/info/memberinfo", r -> {
            JSONObject member = StandInServer.data.member(r.i("id"));
            if (member == null) {
                return Data.obj("rs", 0, "error", "用户不存在").toString();
            }
            return Data.memberInfo(member).toString();
        });
        // {rs, version, name, url, mode} of the newest app release; the app downloads url as it is
        StandInServer.route("memberapi/version", r -> {
            JSONObject release = null;
            for (JSONObject row : StandInServer.data.rows("releases")) {
                if (release == null || row.optInt("version") > release.optInt("version")) {
                    release = row;
                }
            }
            if (release == null) {
                return Data.obj("rs", 0).toString();
            }
            JSONObject answer = Data.copy(release);
            Data.put(answer, "rs", 1);
            if (answer.optString("url").startsWith("/")) {
                Data.put(answer, "url", "http://files.example:" + StandInServer.PORT + answer.optString("url"));
            }
            return answer.toString();
        });
    }
}
