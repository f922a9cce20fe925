/*
 * STAND-IN (part of CloudServer): account linking with Alexa. The cloud hands the app the Alexa
 * app's linking page (or its web page when the app is missing), with a state it remembers. The
 * Alexa side, which can't be had here, is played by consent(): it answers the page with a code,
 * sent to the app's own link (the deep link its Auth activities take). The app passes code and
 * state back to link_account, which links the account.
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_ALLOWED;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.obj;
import static standin.cloud.CloudServer.ok;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudAlexa {
    /** The app's deep link for the answer (AuthCydedexActivity's filter in the manifest). */
    static final String REDIRECT = "cydedex://alexa/cydedex";
    static final String APP_PAGE = "https://alexa.amazon.com/spa/skill-account-linking-consent";
    static final String WEB_PAGE = "https://www.amazon.com/ap/oa";

    /** The account a linking state was handed out for; the code the Alexa side gave for it. */
    final Map<String, Account> states = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Set<Account> linked = new HashSet<>();

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/alexa/status":
                return ok().put("data", obj("accountLink", obj("status", linked.contains(a) ? "LINKED" : "NOT_LINKED")));
            case "/alexa/alexa_app_url":
                return ok().put("data", obj("url", page(APP_PAGE, a)));
            case "/alexa/fallback_url":
                return ok().put("data", obj("url", page(WEB_PAGE, a)));
            case "/alexa/link_account": {
                String state = p.get("state");
                if (state == null || states.get(state) != a || !String.valueOf(p.get("code")).equals(codes.get(state))) {
                    return error(BAD_PARAM);
                }
                states.remove(state);
                codes.remove(state);
                linked.add(a);
                return ok();
            }
            case "/alexa/unlink_account":
                return linked.remove(a) ? ok() : error(NOT_ALLOWED);
        }
        return null;
    }

    private String page(String base, Account a) {
        String state = UUID.randomUUID().toString().replace("-", "");
        states.put(state, a);
        return base + "?response_type=code&client_id=cydedex-skill&redirect_uri="
                + REDIRECT.replace(":", "%3A").replace("/", "%2F") + "&state=" + state;
    }

    /** The Alexa side accepts the linking page: the app link that carries its code and the state. */
    String consent(String pageUrl) {
        Map<String, String> q = new HashMap<>();
        for (String pair : URI.create(pageUrl).getRawQuery().split("&")) {
            int i = pair.indexOf('=');
            q.put(pair.substring(0, i), pair.substring(i + 1).replace("%3A", ":").replace("%2F", "/"));
        }
        String state = q.get("state");
        if (!states.containsKey(state)) {
            return null;
        }
        String code = UUID.randomUUID().toString().substring(0, 8);
        codes.put(state, code);
        return q.get("redirect_uri") + "?code=" + code + "&state=" + state;
    }
}
