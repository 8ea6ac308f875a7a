/*
 * Stand-in backend (see StandInServer): the paths of log in, register, password, profile and account pages.
 * It can't send SMS: a code it "sends" is kept in the table sms_codes ({mobile, code, time}).
 */
package server;

import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

class AccountRoutes {

    static final Random random = new Random();

    static void register() {
        // username, password, reg_code -> member info with rs 1, login_mark, lastlogin, code_active;
        // or rs -3 and error
        StandInServer.route("clientapi/info/login", r -> login(
                StandInServer.data.find("members", "member_username", r.s("username")), r));
        // mobile, password -> the same answer as clientapi/info/login
        StandInServer.route("clientapi/info/mobilelogin", r -> login(
                r.s("mobile").isEmpty() ? null : StandInServer.data.find("members", "member_mobile", r.s("mobile")), r));
        // mobile -> plain integer: 1 when the code was "sent", -2 without a mobile
        StandInServer.route("memberapi/mobileCode", r -> {
            if (r.s("mobile").trim().isEmpty()) {
                return "-2";
            }
            sendCode(r.s("mobile").trim());
            return "1";
        });
        // username, password, mobile, code, reg_code -> {rs 1, reg_cash, reg_error, member fields}
        // or {rs 0, reg_cash 0, reg_error}
        StandInServer.route("clientapi/info/reg", r -> {
            String error = null;
            if (r.s("username").trim().isEmpty() || r.s("password").isEmpty() || r.s("mobile").trim().isEmpty()) {
                error = "不完整信息";
            } else if (!codeMatches(r.s("mobile").trim(), r.s("code"))) {
                error = "验证码错误";
            } else if (StandInServer.data.find("members", "member_username", r.s("username").trim()) != null) {
                error = "用户名已存在";
            } else if (StandInServer.data.find("members", "member_mobile", r.s("mobile").trim()) != null) {
                error = "手机号已存在";
            }
            if (error != null) {
                return Data.obj("rs", 0, "reg_cash", 0, "reg_error", error).toString();
            }
            StandInServer.data.remove("sms_codes", StandInServer.data.find("sms_codes", "mobile", r.s("mobile").trim()));
            // The gift goes once per phone: none when this phone's code already has a member.
            boolean gifted = r.s("reg_code").isEmpty()
                    || StandInServer.data.find("members", "member_code", r.s("reg_code")) == null;
            JSONObject member = newMember(r.s("username").trim(), r.s("password"), r.s("mobile").trim(), r.s("reg_code"));
            Data.put(member, "red_cash", gifted ? 20.0 : 0.0);
            StandInServer.data.insert("members", "member_id", member);
            JSONObject answer = new JSONObject(login(member, r));
            Data.put(answer, "reg_cash", gifted ? 20 : 0);
            Data.put(answer, "reg_error", gifted ? "" : "此手机已注册过账户，不再赠送红包");
            return answer.toString();
        });
        // getpwd_phone -> {rs 1, purseuser, mobile, msg} after "sending" a code; or {rs 0, msg}
        StandInServer.route("clientapi/getpwd/step1", r -> {
            JSONObject member = r.s("getpwd_phone").trim().isEmpty() ? null
                    : StandInServer.data.find("members", "member_mobile", r.s("getpwd_phone").trim());
            if (member == null) {
                return Data.obj("rs", 0, "msg", "该手机号码未注册").toString();
            }
            sendCode(member.optString("member_mobile"));
            return Data.obj("rs", 1, "purseuser", member.optInt("member_is_purseuser"),
                    "mobile", member.optString("member_mobile"),
                    "msg", "验证码已发送至" + member.optString("member_mobile")).toString();
        });
        // mobile, liccode (wallet users), identifying_code, pwd -> {rs 1, msg} with the password set;
        // or {rs 0, msg}
        StandInServer.route("clientapi/getpwd/send", r -> {
            JSONObject member = r.s("mobile").trim().isEmpty() ? null
                    : StandInServer.data.find("members", "member_mobile", r.s("mobile").trim());
            String error = null;
            if (member == null) {
                error = "该手机号码未注册";
            } else if (!codeMatches(r.s("mobile").trim(), r.s("identifying_code"))) {
                error = "短信验证码错误";
            } else if (member.optInt("member_is_purseuser") == 1
                    && !member.optString("member_lic_code").equalsIgnoreCase(r.s("liccode").trim())) {
                error = "身份证号码不正确";
            } else if (r.s("pwd").isEmpty()) {
                error = "请填写您的新密码";
            }
            if (error != null) {
                return Data.obj("rs", 0, "msg", error).toString();
            }
            StandInServer.data.remove("sms_codes", StandInServer.data.find("sms_codes", "mobile", r.s("mobile").trim()));
            Data.put(member, "password", r.s("pwd"));
            return Data.obj("rs", 1, "msg", "密码已重置，请用新密码登录").toString();
        });
        // member_id, old_pwd, new_pwd -> {rs}: 1 changed, -3 no such member, -10 wrong old password,
        // -1 empty new password
        StandInServer.route("clientapi/info/pwd", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            int rs;
            if (member == null) {
                rs = -3;
            } else if (r.s("new_pwd").isEmpty()) {
                rs = -1;
            } else if (!member.optString("password").equals(r.s("old_pwd"))) {
                rs = -10;
            } else {
                Data.put(member, "password", r.s("new_pwd"));
                rs = 1;
            }
            return Data.obj("rs", rs).toString();
        });
        // member_id, Member[field]... -> the member info with the sent fields changed; or rs 0, error
        StandInServer.route("memberapi/updatemember", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            if (member == null) {
                return Data.obj("rs", 0, "error", "用户不存在").toString();
            }
            for (String field : new String[]{"member_truename", "member_mobile", "member_email", "member_address",
                    "member_lic_code", "member_school", "member_student_card", "member_enter_school",
                    "member_house_code"}) {
                if (r.params.containsKey("Member[" + field + "]")) {
                    Data.put(member, field, r.s("Member[" + field + "]"));
                }
            }
            return Data.memberInfo(member).toString();
        });
        // member_id, cash -> {rs}: 1 with the request kept in limit_applies, 0 no such member or no
        // amount
        StandInServer.route("memberapi/applylimit", r -> {
            if (StandInServer.data.member(r.i("member_id")) == null || r.d("cash") <= 0) {
                return Data.obj("rs", 0).toString();
            }
            JSONObject apply = StandInServer.data.insert("limit_applies", "apply_id", Data.obj(
                    "member_id", r.i("member_id"), "cash", r.d("cash"), "status", 0, "addtime", Data.time(Data.now())));
            return Data.obj("rs", apply.optInt("apply_id")).toString();
        });
        // member_id, cash, password (the login one) -> {rs, error}: rs > 0 with the request kept in
        // cash_applies for review
        StandInServer.route("memberapi/applycash", r -> {
            JSONObject member = StandInServer.data.member(r.i("member_id"));
            String error = null;
            int rs = -1;
            if (member == null) {
                error = "用户不存在";
            } else if (!member.optString("password").equals(r.s("password"))) {
                rs = -2;
                error = "密码错误";
            } else if (r.d("cash") <= 0) {
                rs = -4;
                error = "请输入正确的金额";
            } else if (r.d("cash") > member.optDouble("cash_member_cash") + member.optDouble("limit_cash")) {
                rs = -5;
                error = "余额不足";
            }
            if (error != null) {
                return Data.obj("rs", rs, "error", error).toString();
            }
            JSONObject apply = StandInServer.data.insert("cash_applies", "apply_id", Data.obj(
                    "member_id", member.optInt("member_id"), "cash", Data.cents(r.d("cash")), "status", 0,
                    "addtime", Data.time(Data.now())));
            return Data.obj("rs", apply.optInt("apply_id"), "error", "").toString();
        });
    }

    /** The member info of a login with the request's password; rs -3 and error when it fails. */
    static String login(JSONObject member, StandInServer.Request r) {
        if (member == null || r.s("password").isEmpty() || !member.optString("password").equals(r.s("password"))) {
            return Data.obj("rs", -3, "error", "用户名或密码错误").toString();
        }
        Data.put(member, "login_mark", UUID.randomUUID().toString().replace("-", ""));
        Data.put(member, "lastlogin", Data.now());
        // 0 when the member registered on another phone than the one logging in
        String code = member.optString("member_code");
        Data.put(member, "code_active", code.isEmpty() || code.equals(r.s("reg_code")) ? 1 : 0);
        return Data.memberInfo(member).toString();
    }

    /** Keeps a new six-digit code for the mobile in sms_codes, in place of any earlier one. */
    static void sendCode(String mobile) {
        StandInServer.data.remove("sms_codes", StandInServer.data.find("sms_codes", "mobile", mobile));
        StandInServer.data.table("sms_codes").put(Data.obj("mobile", mobile,
                "code", String.valueOf(100000 + random.nextInt(900000)), "time", Data.now()));
    }

    static boolean codeMatches(String mobile, String code) {
        JSONObject sent = StandInServer.data.find("sms_codes", "mobile", mobile);
        return sent != null && !code.trim().isEmpty() && sent.optString("code").equals(code.trim());
    }

    /** A member row with the fields the app reads, blank but for the registration's. */
    static JSONObject newMember(String username, String password, String mobile, String regCode) {
        JSONObject member = Data.obj("member_username", username, "password", password, "member_mobile", mobile,
                "member_code", regCode, "member_type", "1", "member_regtime", Data.time(Data.now()),
                "member_shcool_id", 0, "reg_status", 1, "pay_password", "");
        for (String field : new String[]{"member_truename", "member_email", "member_address", "member_school",
                "member_enter_school", "member_lic_code", "member_student_card", "member_house_code",
                "member_degree", "member_male", "member_lic_img", "member_lic_img_2", "member_lic_img_3",
                "member_s_card_img", "member_protocol_img", "member_account", "member_bank", "member_submit_info",
                "member_examine_user", "member_examine_date"}) {
            Data.put(member, field, "");
        }
        for (String field : new String[]{"member_examine_status", "member_is_purseuser", "reg_perfect",
                "base_complete", "lic_img_complete", "stu_img_complete", "cash_limit_islock"}) {
            Data.put(member, field, 0);
        }
        for (String field : new String[]{"limit_cash", "cash_member_cash", "offline_red", "cash_limit"}) {
            Data.put(member, field, 0.0);
        }
        return member;
    }
}
