/*
 * Interprets result codes. Small predicates test a code against fixed values, three helpers read
 * the "result" field of a JSON reply, and getErrorMessage maps a code to a message through AppUtil
 * string resources. parseResultCode feeds getErrorMessage: both ok and redirect become 0, any
 * other text must parse as an int, and anything unreadable gives -3. Client-side codes such as
 * LoadRequest's -2 and -3 share the same table, and every code without its own case gets one
 * default message.
 */
package com.cydedex.config;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;

import org.json.JSONObject;

public final class ResultUtils {

    /**
     * -6 is also the code that getErrorMessage renders with the network-unavailable tip.
     */
    public static boolean isNetworkUnavailable(final int resultCode) {
        return resultCode == -6;
    }

    /**
     * 0 is what parseResultCode returns for both ok and redirect, and what LoadRequest reports for
     * a finished download.
     */
    public static boolean isSuccess(final int resultCode) {
        return resultCode == 0;
    }

    /**
     * 1002, 1003 and 1004 have predicates but no case in getErrorMessage, so each gets the default
     * message.
     */
    public static boolean isCode1002(final int resultCode) {
        return resultCode == 1002;
    }

    public static boolean isCode1003(final int resultCode) {
        return resultCode == 1003;
    }

    public static boolean isCode1004(final int resultCode) {
        return resultCode == 1004;
    }

    /**
     * Unlike 1002 to 1004, this code also has its own message in getErrorMessage.
     */
    public static boolean isCode100000003(final int resultCode) {
        return resultCode == 100000003;
    }

    /**
     * Compares ignoring case, so {"result":"OK"} and {"result":"Redirect"} both give 0, and
     * {"result":"1002"} gives 1002. Text that is not a plain int, such as "fail" or "9999999999",
     * throws NumberFormatException; a missing key throws JSONException, and a null object throws
     * NullPointerException. All of these are printed and end in -3, the code LoadRequest uses for
     * request exceptions, so a malformed reply and a failed request look alike. Use isRedirect to
     * tell redirect apart from ok.
     */
    public static int parseResultCode(JSONObject object) {
        try {
            final String result = object.getString("result");
            if ("ok".equalsIgnoreCase(result)) {
                return 0;
            } else if ("redirect".equalsIgnoreCase(result)) {
                return 0;
            } else {
                return Integer.valueOf(result);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return -3;
    }

    /**
     * Null gives false, and matching ignores case so "OK" passes; unlike parseResultCode, it does
     * not accept "redirect".
     */
    public static boolean isOk(String result) {
        if (result == null) {
            return false;
        }
        return result.equalsIgnoreCase("ok");
    }

    /**
     * A missing field or a null object is printed and reported as false, so a failure and a
     * non-redirect reply look the same.
     */
    public static boolean isRedirect(JSONObject object) {
        try {
            String result = object.getString("result");
            return "redirect".equalsIgnoreCase(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares text, not numbers: "1002" matches, while "01002", which parseResultCode would turn
     * into 1002, does not.
     */
    public static boolean isResult1002(JSONObject object) {
        try {
            String result = object.getString("result");
            return ResultCodes.RESULT_CODE_1002.equalsIgnoreCase(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Zero returns the literal "ok", which is not localized. Every other code goes through the
     * switch and is read from a string resource through AppUtil.
     */
    public static String getErrorMessage(final int code) {
        if (isSuccess(code)) {
            return "ok";
        }
        String strResult;
        switch (code) {
            // These three cases cover the codes LoadRequest sets on failure (-3 for exceptions, -2
            // for timeouts), so its results can be shown directly. HTTP statuses such as 404 and
            // LoadRequest's -5 fall through to the default.
            case -3:
                strResult = AppUtil.getStringRes(R.string.errcode_req_exception);
                break;
            case -2:
                strResult = AppUtil.getStringRes(R.string.errcode_req_timeout);
                break;
            case -1:
                strResult = AppUtil.getStringRes(R.string.errcode_req_failed);
                break;
            case 1:
                strResult = AppUtil.getStringRes(R.string.errcode_req_busy);
                break;
            // Stacked labels share one resource: 2 and four codes from 100000165 to 100000168 all
            // return the same text.
            case 2:
            case 100000165:
            case 100000166:
            case 100000167:
            case 100000168:
                strResult = AppUtil.getStringRes(R.string.errcode_req_params);
                break;
            // Codes near -65000 each pick their own resource, except -65285 and -65284, which
            // share one.
            case -65297:
                strResult = AppUtil.getStringRes(R.string.errcode_share_cancel);
                break;
            case -65296:
                strResult = AppUtil.getStringRes(R.string.errcode_share_error);
                break;
            case -65285:
            case -65284:
                strResult = AppUtil.getStringRes(R.string.errcode_login_google_fail);
                break;
            case -65282:
                strResult = AppUtil.getStringRes(R.string.errcode_login_cancel);
                break;
            case -65281:
                strResult = AppUtil.getStringRes(R.string.errcode_login_error);
                break;
            case -6:
                strResult = AppUtil.getStringRes(R.string.tip_network_unavailable);
                break;
            case 100000000:
                strResult = AppUtil.getStringRes(R.string.errcode_100000000);
                break;
            case 100000001:
                strResult = AppUtil.getStringRes(R.string.errcode_100000001);
                break;
            case 100000002:
                strResult = AppUtil.getStringRes(R.string.errcode_100000002);
                break;
            case 100000003:
                strResult = AppUtil.getStringRes(R.string.errcode_100000003);
                break;
            case 100000004:
                strResult = AppUtil.getStringRes(R.string.errcode_100000004);
                break;
            case 100000006:
                strResult = AppUtil.getStringRes(R.string.errcode_100000006);
                break;
            case 100000007:
                strResult = AppUtil.getStringRes(R.string.errcode_100000007);
                break;
            case 100000008:
                strResult = AppUtil.getStringRes(R.string.errcode_100000008);
                break;
            case 100000009:
                strResult = AppUtil.getStringRes(R.string.errcode_100000009);
                break;
            case 100000010:
                strResult = AppUtil.getStringRes(R.string.errcode_100000010);
                break;
            case 100000011:
                strResult = AppUtil.getStringRes(R.string.errcode_100000011);
                break;
            case 100000012:
                strResult = AppUtil.getStringRes(R.string.errcode_100000012);
                break;
            case 100000014:
                strResult = AppUtil.getStringRes(R.string.errcode_100000014);
                break;
            case 100000015:
                strResult = AppUtil.getStringRes(R.string.errcode_100000015);
                break;
            case 100000016:
                strResult = AppUtil.getStringRes(R.string.errcode_100000016);
                break;
            case 100000017:
                strResult = AppUtil.getStringRes(R.string.errcode_100000017);
                break;
            case 100000020:
                strResult = AppUtil.getStringRes(R.string.errcode_100000020);
                break;
            case 100000021:
                strResult = AppUtil.getStringRes(R.string.errcode_100000021);
                break;
            case 100000022:
                strResult = AppUtil.getStringRes(R.string.errcode_100000022);
                break;
            case 100000023:
                strResult = AppUtil.getStringRes(R.string.errcode_100000023);
                break;
            case 100000024:
                strResult = AppUtil.getStringRes(R.string.errcode_100000024);
                break;
            case 100000026:
                strResult = AppUtil.getStringRes(R.string.errcode_100000026);
                break;
            case 100000027:
                strResult = AppUtil.getStringRes(R.string.errcode_100000027);
                break;
            // 100000028 and 100000029 reuse the resources of 100000000 and 100000001 instead of
            // having their own.
            case 100000028:
                strResult = AppUtil.getStringRes(R.string.errcode_100000000);
                break;
            case 100000029:
                strResult = AppUtil.getStringRes(R.string.errcode_100000001);
                break;
            case 100000030:
                strResult = AppUtil.getStringRes(R.string.errcode_100000030);
                break;
            case 100000034:
                strResult = AppUtil.getStringRes(R.string.errcode_100000034);
                break;
            case 100000035:
                strResult = AppUtil.getStringRes(R.string.errcode_100000035);
                break;
            // 100000037 and 100000038 share a resource, as do the larger groups below; moving a
            // code between groups changes only which text it shows.
            case 100000037:
            case 100000038:
                strResult = AppUtil.getStringRes(R.string.errcode_100000037);
                break;
            case 100000169:
                strResult = AppUtil.getStringRes(R.string.errcode_100000169);
                break;
            case 100000170:
                strResult = AppUtil.getStringRes(R.string.errcode_100000170);
                break;
            case 100000171:
                strResult = AppUtil.getStringRes(R.string.errcode_100000171);
                break;
            // Three codes in the 1001 range share one resource here, and the next group of three
            // shares another.
            case 100100000:
            case 100100002:
            case 100100004:
                strResult = AppUtil.getStringRes(R.string.errcode_add_fail);
                break;
            case 100100001:
            case 100100030:
            case 100100036:
                strResult = AppUtil.getStringRes(R.string.tip_device_name_empty);
                break;
            case 100100005:
                strResult = AppUtil.getStringRes(R.string.errcode_100100005);
                break;
            case 100100006:
                strResult = AppUtil.getStringRes(R.string.errcode_100100006);
                break;
            // The largest group takes codes from the 1001, 1002, 1003 and 1004 ranges, and all of
            // them return one resource; another code joins it by adding one more case label.
            case 100100009:
            case 100100013:
            case 100100018:
            case 100100023:
            case 100100024:
            case 100100029:
            case 100100035:
            case 100100050:
            case 100100052:
            case 100100058:
            case 100100059:
            case 100100061:
            case 100100081:
            case 100100089:
            case 100100098:
            case 100100120:
            case 100100132:
            case 100100138:
            case 100100142:
            case 100100150:
            case 100100151:
            case 100100157:
            case 100100162:
            case 100100170:
            case 100100178:
            case 100100182:
            case 100100190:
            case 100100200:
            case 100100205:
            case 100100212:
            case 100100216:
            case 100100222:
            case 100100228:
            case 100100230:
            case 100100238:
            case 100100240:
            case 100200005:
            case 100200007:
            case 100300601:
            case 100300616:
            case 100300639:
            case 100300643:
            case 100400201:
                strResult = AppUtil.getStringRes(R.string.errcode_invalid_id);
                break;
            case 100100017:
                strResult = AppUtil.getStringRes(R.string.errcode_100100017);
                break;
            // The only case inside the switch that returns fixed text instead of a resource, so
            // this message is the same in every locale.
            case 100100019:
                strResult = "error code: 100100019";
                break;
            case 100100039:
                strResult = AppUtil.getStringRes(R.string.errcode_100100039);
                break;
            case 100100047:
                strResult = AppUtil.getStringRes(R.string.errcode_100100047);
                break;
            case 100100048:
                strResult = AppUtil.getStringRes(R.string.errcode_100100048);
                break;
            case 100100049:
                strResult = AppUtil.getStringRes(R.string.errcode_100100049);
                break;
            case 100100057:
                strResult = AppUtil.getStringRes(R.string.errcode_100100057);
                break;
            case 100100062:
                strResult = AppUtil.getStringRes(R.string.errcode_100100062);
                break;
            case 100100065:
                strResult = AppUtil.getStringRes(R.string.errcode_100100065);
                break;
            case 100100066:
                strResult = AppUtil.getStringRes(R.string.errcode_100100066);
                break;
            case 100100067:
                strResult = AppUtil.getStringRes(R.string.errcode_100100067);
                break;
            case 100100074:
                strResult = AppUtil.getStringRes(R.string.errcode_100100074);
                break;
            case 100100077:
                strResult = AppUtil.getStringRes(R.string.errcode_100100077);
                break;
            case 100100085:
                strResult = AppUtil.getStringRes(R.string.errcode_100100085);
                break;
            case 100100086:
                strResult = AppUtil.getStringRes(R.string.errcode_100100086);
                break;
            case 100100087:
                strResult = AppUtil.getStringRes(R.string.errcode_100100087);
                break;
            case 100100107:
                strResult = AppUtil.getStringRes(R.string.errcode_100100107);
                break;
            case 100100109:
                strResult = AppUtil.getStringRes(R.string.errcode_100100109);
                break;
            case 100100115:
                strResult = AppUtil.getStringRes(R.string.errcode_100100115);
                break;
            case 100100131:
                strResult = AppUtil.getStringRes(R.string.errcode_100100131);
                break;
            // Codes from the 1001 and 1003 ranges that share a single resource with each other.
            case 100100161:
            case 100100164:
            case 100100185:
            case 100100188:
            case 100100189:
            case 100100229:
            case 100100231:
            case 100300619:
            case 100300634:
            case 100300641:
            case 100300644:
            case 100300647:
                strResult = AppUtil.getStringRes(R.string.errcode_device_not_exist);
                break;
            // Two more shared groups follow: five codes from 100200000 to 100200021, then
            // 100200016 and 100200017.
            case 100200000:
            case 100200001:
            case 100200002:
            case 100200020:
            case 100200021:
                strResult = AppUtil.getStringRes(R.string.errcode_delete_message);
                break;
            case 100200016:
            case 100200017:
                strResult = AppUtil.getStringRes(R.string.errcode_get_picture);
                break;
            case 100500020:
                strResult = AppUtil.getStringRes(R.string.errcode_100500020);
                break;
            // Anything unmatched lands here, including 1002 to 1004, HTTP statuses from
            // LoadRequest and its -5.
            default:
                strResult = AppUtil.getStringRes(R.string.errcode_default_tip);
                break;
        }

        return strResult;
    }
}
