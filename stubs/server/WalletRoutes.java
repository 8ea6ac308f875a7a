/*
 * Stand-in backend (see StandInServer): the paths of meal-card wallet (pay/info/..., clientapi/complete/...).
 * A member's card spending on credit is the rows of wallet_logs (bill_id 0 while not yet billed) and
 * the card orders paid from limit_cash; wallet_bills are the monthly bills. limit_cash is the credit
 * still free. The repayment page stands in for the billing service, which is not rebuilt: it always
 * answers unpaid. Review of an application is the operator's and is not rebuilt either.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class WalletRoutes {

    static void register() {
        // member_id -> {id, limit, can_use, cash_limit, pay_cash (not yet billed), month_bill and
        // month_bill_pay (the last bill, its paid part), pay_date (its expiration), pay_day (days left)}
        StandInServer.route("pay/info/index", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null) {
                return Data.obj("id", 0).toString();
            }
            double current = total(current(member.optInt("member_id")));
            double owed = current;
            List<JSONObject> bills = StandInServer.data.where("wallet_bills", "member_id", member.optInt("member_id"));
            for (JSONObject bill : bills) {
                owed += Math.max(0, bill.optDouble("member_bill_cash") - bill.optDouble("member_bill_pay"));
            }
            JSONObject last = bills.isEmpty() ? null : bills.get(bills.size() - 1);
            String payDate = last == null ? "" : last.optString("member_bill_expiration");
            return Data.obj("id", member.optInt("member_id"), "limit", Data.cents(member.optDouble("limit_cash") + owed),
                    "can_use", member.optDouble("limit_cash"), "cash_limit", member.optDouble("cash_limit"),
                    "pay_cash", current, "month_bill", last == null ? 0 : last.optDouble("member_bill_cash"),
                    "month_bill_pay", last == null ? 0 : last.optDouble("member_bill_pay"), "pay_date", payDate,
                    "pay_day", payDate.isEmpty() ? "" : String.valueOf(Math.max(0,
                            (day(payDate) - day(Data.time(Data.now()).substring(0, 10))) / 86400))).toString();
        });
        // member_id -> {has, bill: [transactions not yet billed]}
        StandInServer.route("pay/info/nocount", r -> logs(current(r.i("member_id"))).toString());
        // member_id -> {has, bill: [bills, newest first]}
        StandInServer.route("pay/info/bill", r -> {
            List<JSONObject> bills = StandInServer.data.where("wallet_bills", "member_id", r.i("member_id"));
            JSONArray list = new JSONArray();
            for (int i = bills.size() - 1; i >= 0; i--) {
                list.put(bill(bills.get(i), "饭卡账单"));
            }
            return Data.obj("has", list.length() > 0 ? 1 : 0, "bill", list).toString();
        });
        // member_id, billid -> the bill, or {id: 0}
        StandInServer.route("pay/info/billdetail", r -> {
            JSONObject bill = walletBill(r);
            return (bill == null ? Data.obj("id", 0) : bill(bill, "饭卡账单")).toString();
        });
        // member_id, billid -> {has, month, bill: [the bill's transactions]}
        StandInServer.route("pay/info/billpaylog", r -> {
            JSONObject bill = walletBill(r);
            if (bill == null) {
                return Data.obj("has", 0).toString();
            }
            JSONObject answer = logs(StandInServer.data.where("wallet_logs", "bill_id", bill.optInt("id")));
            String month = bill.optString("member_bill_month");
            return Data.put(answer, "month", String.valueOf(Integer.parseInt(month.substring(month.indexOf('-') + 1)))).toString();
        });
        // member_id, pull_type today, month or other (all) -> [the member's payments: pay_logs and
        // card spending on credit, newest first]
        StandInServer.route("memberapi/paylog", r -> {
            String today = Data.time(Data.now()).substring(0, 10);
            String prefix = r.s("pull_type").equals("today") ? today : r.s("pull_type").equals("month") ? today.substring(0, 7) : "";
            List<JSONObject> logs = new ArrayList<JSONObject>();
            for (JSONObject log : spending(r.i("member_id"))) {
                JSONObject item = Data.put(Data.copy(log), "store_name", storeName(log.optInt("pay_store_id")));
                logs.add(Data.put(item, "pay_type_name", "饭卡支付"));
            }
            logs.addAll(StandInServer.data.where("pay_logs", "pay_member_id", r.i("member_id")));
            logs.sort((a, b) -> b.optString("pay_time").compareTo(a.optString("pay_time")));
            JSONArray list = new JSONArray();
            for (JSONObject log : logs) {
                if (log.optString("pay_time").startsWith(prefix)) {
                    list.put(log);
                }
            }
            return list.toString();
        });
        // member_id -> the repayment page of the wallet; the billing service is not here, so nothing gets paid
        StandInServer.route("pay/home/cash", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null) {
                return page("<p>用户不存在</p>");
            }
            double due = 0;
            for (JSONObject bill : StandInServer.data.where("wallet_bills", "member_id", r.i("member_id"))) {
                due += Math.max(0, bill.optDouble("member_bill_cash") - bill.optDouble("member_bill_pay"));
            }
            return page("<p>" + member.optString("member_truename") + " 应还金额 ¥" + String.format("%.2f", due)
                    + "</p><p>未支付：在线支付服务暂不可用</p>");
        });
        // member_id -> a page with the member's wallet application state
        StandInServer.route("memberapi/applypursehtml", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null) {
                return page("<p>用户不存在</p>");
            }
            String state = member.optInt("member_is_purseuser") == 0 ? "尚未申请"
                    : member.optInt("member_examine_status") == 1 ? "已通过审核" : "审核中";
            return page("<p>蜜蜂钱包申请：" + state + "</p>");
        });
        // member_id -> {rs: 1} and the application goes to review once all three items are done, else {rs: 0}
        StandInServer.route("clientapi/complete/applypurse", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null || member.optInt("base_complete") != 1 || member.optInt("lic_img_complete") != 1
                    || member.optInt("stu_img_complete") != 1
                    || (member.optInt("member_is_purseuser") == 1 && member.optInt("member_examine_status") == 1)) {
                return Data.obj("rs", 0).toString();
            }
            Data.put(member, "member_is_purseuser", 1);
            Data.put(member, "member_examine_status", 0);
            Data.put(member, "member_submit_info", Data.time(Data.now()));
            return Data.obj("rs", 1).toString();
        });
        // member_id, Member[field] for each base field -> 1 (and base_complete 1), -20 no such member, -10 a field empty
        StandInServer.route("clientapi/complete/baseinfo", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null) {
                return "-20";
            }
            String[] fields = {"member_truename", "member_mobile", "member_email", "member_address", "member_lic_code",
                    "member_school", "member_student_card", "member_enter_school", "member_house_code", "member_degree"};
            for (String field : fields) {
                if (r.s("Member[" + field + "]").trim().isEmpty()) {
                    return "-10";
                }
            }
            for (String field : fields) {
                Data.put(member, field, r.s("Member[" + field + "]").trim());
            }
            Data.put(member, "base_complete", 1);
            return "1";
        });
        StandInServer.route("clientapi/complete/licimg", r -> upload(r, "member_lic_img", "member_lic_img", "lic1"));
        StandInServer.route("clientapi/complete/licimg2", r -> upload(r, "member_lic_img2", "member_lic_img_2", "lic2"));
        StandInServer.route("clientapi/complete/licimg3", r -> upload(r, "member_lic_img3", "member_lic_img_3", "lic3"));
        StandInServer.route("clientapi/complete/stuimg", r -> upload(r, "stuimg", "member_s_card_img", "scard"));
    }

    /**
     * member_id and the picture in the file field -> {rs: 1, col, img: its new path}; the member's
     * column names it, and lic_img_complete (all three ID pictures) or stu_img_complete is set.
     * {rs: 0} with no such member or no picture.
     */
    static Object upload(StandInServer.Request r, String field, String column, String name) {
        JSONObject member = StandInServer.data.member(r.i("member_id"));
        byte[] picture = r.files.get(field);
        if (member == null || picture == null || picture.length == 0) {
            return Data.obj("rs", 0).toString();
        }
        String type = (picture[0] & 0xFF) == 0xFF && (picture[1] & 0xFF) == 0xD8 ? ".jpg" : ".png";
        String path = "/uploads/member/" + member.optInt("member_id") + "/" + name + "-" + (StandInServer.data.uploads.size() + 1) + type;
        StandInServer.data.uploads.put(path, picture);
        Data.put(member, column, path);
        if (column.equals("member_s_card_img")) {
            Data.put(member, "stu_img_complete", 1);
            return Data.obj("rs", 1, "col", "stuimg", "img", path).toString();
        }
        boolean all = !member.optString("member_lic_img").isEmpty() && !member.optString("member_lic_img_2").isEmpty()
                && !member.optString("member_lic_img_3").isEmpty();
        Data.put(member, "lic_img_complete", all ? 1 : 0);
        return Data.obj("rs", 1, "col", column, "img", path).toString();
    }

    static JSONObject walletBill(StandInServer.Request r) {
        JSONObject bill = StandInServer.data.find("wallet_bills", "id", r.i("billid"));
        return bill == null || bill.optInt("member_id") != r.i("member_id") ? null : bill;
    }

    /** The member's card spending on credit, oldest first: wallet_logs and card orders paid from limit_cash. */
    static List<JSONObject> spending(int memberId) {
        List<JSONObject> logs = new ArrayList<JSONObject>(StandInServer.data.where("wallet_logs", "pay_member_id", memberId));
        for (JSONObject booking : StandInServer.data.where("bookings", "booking_member_id", memberId)) {
            if (booking.optDouble("booking_limit_cash") > 0 && booking.optInt("booking_status") != -1) {
                logs.add(Data.obj("pay_id", booking.optInt("booking_id"), "pay_member_id", memberId,
                        "pay_store_id", booking.optInt("booking_store_id"), "pay_cash", booking.optDouble("booking_limit_cash"),
                        "pay_time", booking.optString("booking_create_time"), "pay_status", 1, "bill_id", 0));
            }
        }
        return logs;
    }

    /** The spending not yet on a bill. */
    static List<JSONObject> current(int memberId) {
        List<JSONObject> logs = new ArrayList<JSONObject>();
        for (JSONObject log : spending(memberId)) {
            if (log.optInt("bill_id") == 0) {
                logs.add(log);
            }
        }
        return logs;
    }

    static double total(List<JSONObject> logs) {
        double total = 0;
        for (JSONObject log : logs) {
            total += log.optDouble("pay_cash");
        }
        return Data.cents(total);
    }

    /** {has, bill: [{id, pay_id, pay_log_store, pay_log_price, pay_log_time, pay_method_name}]}. */
    static JSONObject logs(List<JSONObject> logs) {
        JSONArray list = new JSONArray();
        for (JSONObject log : logs) {
            list.put(Data.obj("id", log.optInt("pay_id"), "pay_id", String.valueOf(log.optInt("pay_id")),
                    "pay_log_store", storeName(log.optInt("pay_store_id")), "pay_log_price", String.format("%.2f", log.optDouble("pay_cash")),
                    "pay_log_time", log.optString("pay_time"), "pay_method_name", "饭卡支付"));
        }
        return Data.obj("has", list.length() > 0 ? 1 : 0, "bill", list);
    }

    static String storeName(int storeId) {
        JSONObject store = StandInServer.data.find("stores", "store_id", storeId);
        return store == null ? "" : store.optString("store_name");
    }

    /**
     * A bill (wallet or living expenses) as the app reads it: paid in full, still to pay by its
     * expiration (canpay_status 1) or overdue (2, with member_bill_rate a month on what is left
     * from the day after).
     */
    static JSONObject bill(JSONObject row, String type) {
        JSONObject bill = Data.copy(row);
        double left = Data.cents(row.optDouble("member_bill_cash") - row.optDouble("member_bill_pay"));
        long due = day(row.optString("member_bill_expiration")) + 86400;
        boolean late = left > 0 && Data.now() >= due;
        long months = late ? (Data.now() - due) / (30 * 86400) + 1 : 0;
        Data.put(bill, "creat_time_string", row.optString("member_bill_create_time").split(" ")[0]);
        Data.put(bill, "member_bill_start_rate", Data.time(due).substring(0, 10));
        Data.put(bill, "member_bill_rate_cash", Data.cents(left * row.optDouble("member_bill_rate") * months));
        Data.put(bill, "member_bill_status", left > 0 ? 0 : 1);
        Data.put(bill, "status", left <= 0 ? "已还清" : late ? "已逾期" : "未还清");
        Data.put(bill, "canpay_status", left <= 0 ? 0 : late ? 2 : 1);
        Data.put(bill, "canpay_status_title", left <= 0 ? "已还清" : late ? "逾期还款" : "立即还款");
        Data.put(bill, "type", type);
        return bill;
    }

    /** Seconds at the start of a yyyy-MM-dd day. */
    static long day(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    static String page(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }
}
