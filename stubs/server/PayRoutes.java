/*
 * Stand-in backend (see StandInServer): the paths of pay by QR code, red envelopes and pay logs.
 * A trade code (table trade_codes) asks for pay_cash at its store; the store's discount_rate
 * (9.5 = 95 %, 0 = none) lowers the amount charged. Payments take the member's offline red
 * envelopes first when asked, then cash_member_cash, then limit_cash, and write pay_logs and
 * red_logs rows.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class PayRoutes {

    static void register() {
        // code_id, member_id -> the trade with its store, amounts and the member's balances, or rs 0
        StandInServer.route("offline/member/payinfo", r -> {
            JSONObject code = StandInServer.data.find("trade_codes", "trade_code_id", r.i("code_id"));
            JSONObject store = code == null ? null : StandInServer.data.find("stores", "store_id", code.optInt("store_id"));
            if (store == null) {
                return Data.obj("rs", 0).toString();
            }
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            double charge = charge(code, store);
            return Data.obj("rs", 1, "trade_code_id", code.optInt("trade_code_id"), "store_id", store.optInt("store_id"),
                    "store_name", store.optString("store_name"), "store_address", store.optString("store_address"),
                    "store_email", store.optString("store_email"), "store_phone", store.optString("store_phone"),
                    "pay_cash", code.optDouble("pay_cash"), "dopay_cash", charge, "can_pay", code.optInt("can_pay"),
                    "pay_info", code.optString("pay_info"), "rate_cash", store.optDouble("discount_rate"),
                    "can_discount_cash", Data.cents(code.optDouble("pay_cash") - charge),
                    "can_use_cash", member == null ? 0 : Data.cents(member.optDouble("cash_member_cash") + member.optDouble("limit_cash")),
                    "red_cash", member == null ? 0 : member.optDouble("offline_red")).toString();
        });
        StandInServer.route("offline/member/pay", PayRoutes::pay);
        // member_id, pull_type in/out -> [{member_id, cash, add_time}], newest first
        StandInServer.route("memberapi/redcashlog", r -> {
            JSONArray list = new JSONArray();
            List<JSONObject> logs = StandInServer.data.where("red_logs", "member_id", r.i("member_id"));
            for (int i = logs.size() - 1; i >= 0; i--) {
                if (logs.get(i).optString("log_type").equals(r.s("pull_type"))) {
                    list.put(logs.get(i));
                }
            }
            return list.toString();
        });
        // member_id -> {has 1/0, list: [{id, pay_log_store, pay_log_price, pay_log_time, pay_log_method}]}
        StandInServer.route("clientapi/paylog/log", r -> {
            JSONArray list = new JSONArray();
            List<JSONObject> logs = StandInServer.data.where("pay_logs", "pay_member_id", r.i("member_id"));
            for (int i = logs.size() - 1; i >= 0; i--) {
                JSONObject log = logs.get(i);
                list.put(Data.obj("id", log.optInt("pay_id"), "pay_log_store", log.optString("store_name"),
                        "pay_log_price", log.optString("pay_cash"), "pay_log_time", log.optString("pay_time"),
                        "pay_log_method", log.optString("pay_type_name")));
            }
            return Data.obj("has", list.length() > 0 ? 1 : 0, "list", list).toString();
        });
    }

    /** The amount charged for a trade code at its store, after the store's discount. */
    static double charge(JSONObject code, JSONObject store) {
        double rate = store.optDouble("discount_rate", 0);
        return Data.cents(code.optDouble("pay_cash") * (rate > 0 ? rate / 10 : 1));
    }

    /**
     * store_id, member_id, trade_code_id, password (pay_password), red_cash_pay 1/0 -> {rs}: the
     * new pay_id; -10 no member, -3 no such trade code at that store, -25 wrong password, -35
     * balance too low, 0 a trade code that can't be paid.
     */
    static Object pay(StandInServer.Request r) {
        JSONObject member = StandInServer.data.member(r.i("member_id"));
        if (member == null) {
            return Data.obj("rs", -10).toString();
        }
        JSONObject code = StandInServer.data.find("trade_codes", "trade_code_id", r.i("trade_code_id"));
        JSONObject store = StandInServer.data.find("stores", "store_id", r.i("store_id"));
        if (code == null || store == null || code.optInt("store_id") != r.i("store_id")) {
            return Data.obj("rs", -3).toString();
        }
        if (!member.optString("pay_password").equals(r.s("password"))) {
            return Data.obj("rs", -25).toString();
        }
        if (code.optInt("can_pay") != 1) {
            return Data.obj("rs", 0).toString();
        }
        double charge = charge(code, store);
        double red = r.s("red_cash_pay").equals("1") ? Math.min(member.optDouble("offline_red"), charge) : 0;
        if (Data.charge(member, Data.cents(charge - red)) < 0) {
            return Data.obj("rs", -35).toString();
        }
        String time = Data.time(Data.now());
        if (red > 0) {
            Data.add(member, "offline_red", -red);
            Data.add(member, "red_cash", -red);
            StandInServer.data.insert("red_logs", "red_log_id", Data.obj("member_id", member.optInt("member_id"),
                    "cash", red, "add_time", time, "log_type", "out"));
        }
        JSONObject log = StandInServer.data.insert("pay_logs", "pay_id", Data.obj("pay_member_id", member.optInt("member_id"),
                "pay_store_id", store.optInt("store_id"), "store_name", store.optString("store_name"),
                "pay_cash", charge, "pay_red_cash", red, "pay_time", time, "pay_status", 1,
                "pay_type", 1, "pay_type_name", "扫码支付", "trade_code_id", code.optInt("trade_code_id")));
        return Data.obj("rs", log.optInt("pay_id")).toString();
    }
}
