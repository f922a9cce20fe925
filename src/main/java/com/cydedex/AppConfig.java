/*
 * Resolves build-specific settings once, when the class is first loaded. A set of boolean flag
 * methods picks a brand, and private getters map that brand to URLs, numeric product codes and a
 * channel id. Every broadcast action string is built from getAppPackage plus a fixed suffix. All
 * public constants are static finals assigned in the static initializer, so callers read fields
 * instead of calling the getters again. With the flags as written, only isBrandType5 returns true,
 * so each getter that tests it returns its brand-5 value. shouldShowAppGuide and getLogPrefix are
 * computed on every call.
 */
package com.cydedex;

import com.cydedex.storage.prefs.AppSettings;

public class AppConfig {

    /**
     * These action names are blank finals assigned in the static block as getAppPackage() plus a
     * suffix, so each must be assigned there exactly once or the class won't compile.
     */
    public static final String infoActivityAction;
    public static final String serviceAction;
    public static final String loginSuccessAction;
    public static final String logoutSuccessAction;
    public static final String tokenInvalidAction;
    /**
     * Set from getProductType(); 5 with the current flags.
     */
    public static final int productType;
    /**
     * Set from getProductCategory(). It does not always match productType: brand 1 gets type 1 but
     * category 2.
     */
    public static final int productCategory;
    public static final String termsOfServiceUrl;
    public static final String privacyPolicyUrl;
    public static final String downloadUrl;
    public static final String supportUrl;
    public static final String videoSupportUrl;
    public static final String shopUrl;
    /**
     * Holds getDeviceType() rather than a separate channel lookup; 10 for brand 5 and 9 by
     * default.
     */
    public static final int channelId;
    public static final String tokenForceOfflineAction;
    public static final String shareOperateAction;

    public static final String chatNewMsgAction;
    public static final String refreshDevListAction;

    public static final String restartAction;

    public static final String receiveAlertAction;
    public static final String receiveCallingAction;
    public static final String receiveCallingActionAlt;

    public static final String callingStoppedAction;

    /**
     * Assigned from productType right after it in the static block, so both always hold the same
     * value.
     */
    public static final int productTypeCopy;
    public static final String friendsListChangedAction;

    public static final String invalidPasswordAction;

    public static final String notificationClickAction;
    public static final String notificationLiveAction;

    /**
     * These use the same suffixes as the actions above with an extra "old" segment after the
     * package, e.g. getAppPackage() + ".old.receiver.LOGIN_SUCCESS.ACTION".
     */
    public static final String oldServiceAction;
    public static final String oldLoginSuccessAction;
    public static final String oldLogoutSuccessAction;
    public static final String oldTokenInvalidAction;
    public static final String oldTokenForceOfflineAction;

    /**
     * Not final: the static block may overwrite it with 151, 101 or 152, and it stays 0 with the
     * current flags. This declaration must stay above the static block, because static
     * initializers run in textual order and a later "= 0" would undo the block's assignment.
     */
    public static int productCode = 0;
    public static boolean protectedFlag = false;


    /**
     * Each brand getter tests flags in a fixed order and returns on the first true one, so if
     * several flags were true the earliest check would win. Builds that match nothing fall back to
     * the brand-1 store address.
     */
    private static String getShopUrl() {
        if (isBrandType1())
            return "https://www.alder.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit";
        if (isBrandType2())
            return "https://www.birch.example/";
        if (isBrandType3())
            return "https://user.cedar.example/app/shop";
        if (isBrandType5())
            return "https://www.dune-ai.example/";
        return "https://www.alder.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit";
    }

    /**
     * This getter checks brand 5 before brand 3, unlike the other getters. Its base fallback
     * differs from the brand-1 video address.
     */
    private static String getVideoSupportUrl() {
        if(isBrandType1())
            return "https://user.alder.example/alder/application/video/support/1080P%20Outdoor%20Cam%20Pro-QR%20Code%20Cut.mp4";
        if(isBrandType2())
            return "https://user.birch.example/birch/application/video/support.html";
        if (isBrandType5())
            return "https://user.dune-ai.example/dune/application/video/support.html";
        if (isBrandType3())
            return "https://user.cedar.example/cedar/application/video/support.html";

        //base
        return "https://user-alder.birch.example/alder/application/video/support.html";
    }

    private static String getDownloadUrl(){
        if (isBrandType1())
            return "https://www.alder.example/getalder";
        if (isBrandType2())
            return "https://www.birch.example/getbirch";
        if (isBrandType3())
            return "https://www.cedar.example/getcedar";
        if (isBrandType5())
            return "https://www.dune-ai.example/getdune";
        //base
        return "https://www.alder.example/getalder";
    }

    /**
     * Brand 2 and its variant share one link. This chain also covers brands 16, 1510 and 21 and
     * the service build, which the shop and download getters do not.
     */
    private static String getTermsOfServiceUrl(){
        if (isBrandType1())
            return "https://www.alder.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit";
        else if (isBrandType2() || isBrandType2Variant())
            return "https://www.birch.example/terms-of-services/";
        else if (isBrandType3())
            return "https://www.cedar.example/terms-of-services";
        else if (isBrandType5())
            return "https://www.dune-ai.example/terms-of-services";
        else if (isBrandType16())
            return "http://www.elmcamera.example/index.php?c=wap&id=67";
        else if (isBrandType1510())
            return "https://www.fernsecurity.example/Services/112145.html";
        else if (isServiceBuild())
            return "https://www.groveintelligence.example/index.php/2023/04/12/terms-of-service/";
        else if (isBrandType21())
            return "https://www.heath.example/terms-of-services.html";


        //base
        return "https://www.alder.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit";
    }

    /**
     * Tests the same flags in the same order as getTermsOfServiceUrl; with the current flags it
     * returns the brand-5 policy address.
     */
    private static String getPrivacyPolicyUrl() {

        if (isBrandType1())
            return "https://www.alder.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit";
        else if (isBrandType2() || isBrandType2Variant())
            return "https://www.birch.example/privacy-notice";
        else if (isBrandType3())
            return "https://www.cedar.example/privacy-policy/";
        else if (isBrandType5())
            return "https://www.dune-ai.example/privacy-policy";
        else if (isBrandType16())
            return "http://www.elmcamera.example/index.php?c=wap&id=66";
        else if (isBrandType1510())
            return "https://www.fernsecurity.example/Services/112144.html";
        else if (isServiceBuild())
            return "https://www.groveintelligence.example/index.php/2023/04/12/privacy-policy/";
        else if (isBrandType21())
            return "https://www.heath.example/privacy-policy.html";

        //base
        return "https://www.alder.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit";
    }


    /**
     * Starts from the brand-1 prefix, so builds matching none of the four checked brands still get
     * it; brand 5 gets its own prefix.
     */
    public static String getLogPrefix() {
        String logPrefix = "Alder_Android_";
        if (isBrandType1())
            logPrefix = "Alder_Android_";
        else if (isBrandType2())
            logPrefix = "Birch_Android_";
        else if (isBrandType3())
            logPrefix = "Cedar_Android_";
        else if (isBrandType5())
            logPrefix = "Dune_Android_";
        //base
        return logPrefix;
    }

    /**
     * Compares the version code saved under key_show_app_guide_by_version_code (0 when absent)
     * with the running one. Stored 0 and running 35 gives true; stored 35 and running 35 gives
     * false. This method only reads the key, so the result stays true until a code at least as
     * large as the current one is stored.
     */
    public static boolean shouldShowAppGuide() {
        int oldVersionCode = AppSettings.getInt("key_show_app_guide_by_version_code", 0);
        int currentVC = CydedexApp.getVersionCode();
        return currentVC > oldVersionCode;
    }

    /**
     * Brand 16 gets a support page carrying a pf query parameter; unmatched builds use the brand-1
     * page.
     */
    private static String getSupportUrl() {
        if (isBrandType1())
            return "https://user.alder.example/app/support";
        if (isBrandType2())
            return "https://user.birch.example/app/support";
        if (isBrandType3())
            return "https://user.cedar.example/app/support";
        if (isBrandType5())
            return "https://user.dune-ai.example/app/support";
        if (isBrandType16()) {
            return "https://11-web.birch.example/app/support?pf=juniper";
        }
        return "https://user.alder.example/app/support";
    }

    /**
     * Category mostly equals the brand number, except brand 1 (2) and the brand-2 variant (1); the
     * default is 2. The service build is tested before 1510 here, the reverse of getProductType,
     * which matters only if both flags are true.
     */
    private static int getProductCategory() {
        if (isBrandType1())
            return 2;
        if (isBrandType2())
            return 1;
        if (isBrandType3())
            return 3;
        if (isBrandType5())
            return 5;
        if(isProductVariantSix()){
            return 6;
        }
        if (isBrandType2Variant()) {
            return 1;
        }
        if (isBrandType16()) {
            return 16;
        }
        if (isServiceBuild()) {
            return 1520;
        }
        if (isBrandType1510()) {
            return 1510;
        }
        if (isBrandType21()) {
            return 21;
        }
        return 2;
    }

    /**
     * The result is stored in channelId and uses its own numbering: brand 1 and the default give
     * 9, brand 2 or its variant give 2, brand 3 gives 5 and brand 5 gives 10.
     */
    private static int getDeviceType() {
        if (isBrandType1())
            return 9;
        if (isBrandType2() || isBrandType2Variant())
            return 2;
        if (isBrandType3())
            return 5;
        if (isBrandType5())
            return 10;
        return 9;
    }

    /**
     * Returns the brand number itself for each matched brand, and 1520 for the service build.
     * Unmatched builds, the brand-2 variant among them, default to 1.
     */
    private static int getProductType() {
        if (isBrandType1())
            return 1;
        if (isBrandType2())
            return 2;
        if (isBrandType3())
            return 3;
        if (isBrandType5())
            return 5;
        if (isProductVariantSix())
            return 6;
        if (isBrandType16()) // 16
            return 16;
        if (isBrandType1510()) // 1510
            return 1510;

        if (isBrandType21()) // 21
            return 21;

        if(isServiceBuild()){ //1520
            return 1520;
        }
        return 1;
    }

    /**
     * Every action string is this package plus a suffix, e.g. "com.evdavel.sho.action.RESTART", so
     * changing it renames all broadcast actions at once.
     */
    public static String getAppPackage() {
        return "com.evdavel.sho";
    }

    /**
     * There is no brand-5 case, so with the current flags this returns the base id, the same value
     * as brand 1.
     */
    public static int getAppId() {
        if (isBrandType1())
            return 1291888866;
        else if (isBrandType2())
            return 1306474054;
        else if (isBrandType3())
            return 1292288430;
        //base
        return 1291888866;
    }

    public static boolean isLoginFlag() {
        return false;
    }

    /**
     * Each flag returns a constant, so the branch every getter takes is fixed at compile time. If
     * more than one flag were true, getters could disagree, because their check orders differ.
     */
    public static boolean isBrandType1() {
        return false;
    }

    public static boolean isBrandType2() {
        return false;
    }

    public static boolean isBrandType3() {
        return false;
    }

    /**
     * Selects the brand-5 branch: productType and productCategory become 5 and channelId becomes
     * 10.
     */
    public static boolean isBrandType5() {
        return true;
    }

    public static boolean isBrandType2Variant() {
        return false;
    }

    public static boolean isBrandType21() {
        return false;
    }

    public static boolean isBrandType16() {
        return false;
    }

    public static boolean isBrandType1510() {
        return false;
    }


    public static boolean isServiceBuild() {
        return false;
    }
    public static boolean isProductVariantSix() {
        return false;
    }
    public static boolean hasBusinessLogin() { return false; }
    public static boolean hasStoreTab() { return false; }
    public static boolean isAgreementLinkEnabled() { return false; }
    public static boolean isAlternateSplashBrand() { return false; }
    public static boolean isAppBrand() { return false; }
    public static boolean isBasicBrand() { return false; }
    public static boolean isBasicFlavor() { return false; }
    public static boolean isBeamAddVariant() { return false; }
    public static boolean isBlueThemeBuild() { return false; }
    public static boolean isBrandedBuild() { return false; }
    public static boolean isCloudFlavor() { return false; }
    public static boolean isCloudOnly() { return false; }
    public static boolean isCloudPromptDisabled() { return false; }
    public static boolean isCloudServiceInApp() { return false; }
    public static boolean isCompactFlavor() { return false; }
    public static boolean isCustomBrand() { return false; }
    public static boolean isCydedexVariant() { return false; }
    public static boolean isDirectLoginLayout() { return false; }
    public static boolean isDirectSupportBrand() { return false; }
    public static boolean isDiscoveryVariant() { return false; }
    public static boolean isEmailOnlyBrand() { return false; }
    public static boolean isEmailOnlyEdition() { return false; }
    public static boolean isEmailOnlyVariant() { return false; }
    public static boolean isExtraFooterBrand() { return false; }
    public static boolean isFixedSupportBrand() { return false; }
    public static boolean isFullFeatureBuild() { return false; }
    public static boolean isGalleryDisabled() { return false; }
    public static boolean isGatewayGroupEnabled() { return false; }
    public static boolean isGuideExcludedBrand() { return false; }
    public static boolean isKeepScreenOn() { return false; }
    public static boolean isLightBlueTheme() { return false; }
    public static boolean isMainBrand() { return false; }
    public static boolean isMainBrandVariant() { return false; }
    public static boolean isOemBrand() { return false; }
    public static boolean isOemBuild() { return false; }
    public static boolean isOrangeTheme() { return false; }
    public static boolean isOrangeThemeBuild() { return false; }
    public static boolean isPackageVariant() { return false; }
    public static boolean isPartnerBrand() { return false; }
    public static boolean isPrimaryBrand() { return false; }
    public static boolean isPrimaryBrandVariant() { return false; }
    public static boolean isPrimaryFlavor() { return false; }
    public static boolean isQrScanBrand() { return false; }
    public static boolean isRedTheme() { return false; }
    public static boolean isRedThemeBuild() { return false; }
    public static boolean isSecondBrand() { return false; }
    public static boolean isSecondPartnerBrand() { return false; }
    public static boolean isSecondaryBrand() { return false; }
    public static boolean isServiceEntryHidden() { return false; }
    public static boolean isSggBrand() { return false; }
    public static boolean isSimplifiedAddVariant() { return false; }
    public static boolean isSingleWelcomeBuild() { return false; }
    public static boolean isSmartzBrand() { return false; }
    public static boolean isSpecialBrand() { return false; }
    public static boolean isStandardBuild() { return false; }
    public static boolean isSubscribeVariant() { return false; }
    public static boolean isSubscriptionBrand() { return false; }
    public static boolean isSubscriptionBuild() { return false; }
    public static boolean isSwitchableTrialBrand() { return false; }
    public static boolean isTealTheme() { return false; }
    public static boolean isTealThemeBuild() { return false; }
    public static boolean isTokenSupportBrand() { return false; }
    public static boolean isTutorialFlavor() { return false; }
    public static boolean isVideoEditDisabled() { return false; }
    public static boolean isWhiteLabelBuild() { return false; }
    public static boolean isWirelessFlavor() { return false; }
    public static boolean isXzzBrand() { return false; }
    public static boolean needCheckCloudStatus() { return false; }
    public static boolean usesCustomSlogan() { return false; }

    static {

        // Later checks overwrite earlier ones, so if several of these flags were true the service
        // build's 152 would win. With none true, productCode keeps its initial value of 0.
        if(isBrandType1510()){
            productCode = 151;
        }
        if(isBrandType16()){
            productCode = 101;
        }
        if(isServiceBuild()){
            productCode = 152;
        }

        // productType must be assigned before productTypeCopy reads it; swapping these lines would
        // not compile, since a blank final can't be read before it is assigned.
        productType = getProductType();
        productTypeCopy = productType;
        channelId = getDeviceType();
        infoActivityAction = getAppPackage() + ".INFORMATION_ACTIVITY.ACTION";
        serviceAction = getAppPackage() + ".service.CYDEDEX_SERVICE.ACTION";
        loginSuccessAction = getAppPackage() + ".receiver.LOGIN_SUCCESS.ACTION";
        logoutSuccessAction = getAppPackage() + ".receiver.LOGOUT_SUCCESS.ACTION";
        tokenInvalidAction = getAppPackage() + ".receiver.TOKENID_INVALID.ACTION";

        tokenForceOfflineAction = getAppPackage() + ".receiver.TOKENID_FORCE.OFFLINE";
        shareOperateAction = getAppPackage() + ".receiver.SHARE_OPERATE.ACTION";

        friendsListChangedAction = getAppPackage() + ".receiver.FRIENDS_LIST_CHANGED.ACTION";
        chatNewMsgAction = getAppPackage() + ".receiver.CHAT_NEW_MSG.ACTION";

        refreshDevListAction = getAppPackage() + ".receiver.REFRESH_DEVLIST.ACTION";

        // CrashHandler.restartApp fires an intent with this action, so the activity that
        // relaunches the app after a crash needs a matching intent filter.
        restartAction = getAppPackage() + ".action.RESTART";

        receiveAlertAction = getAppPackage() + ".receive.RECEIVE_ALERT.ACTION";

        receiveCallingAction = getAppPackage() + ".receive.RECEIVE_CALLING.ACTION";
        receiveCallingActionAlt = getAppPackage() + ".receive.RECEIVE_CALLING.ACTION";

        callingStoppedAction =  getAppPackage() + ".receive.CALLING_STOPPED.ACTION";

        invalidPasswordAction = getAppPackage() + ".receiver.INVALID_PASSWORD";
        notificationClickAction = getAppPackage() + ".receiver.NOTIFICATION_CLICK.ACTION";
        notificationLiveAction = getAppPackage() + ".receiver.NOTIFICATION_LIVE.ACTION";

        oldServiceAction = getAppPackage() + ".old.service.CYDEDEX_SERVICE.ACTION";
        oldLoginSuccessAction = getAppPackage() + ".old.receiver.LOGIN_SUCCESS.ACTION";
        oldLogoutSuccessAction = getAppPackage() + ".old.receiver.LOGOUT_SUCCESS.ACTION";
        oldTokenInvalidAction = getAppPackage() + ".old.receiver.TOKENID_INVALID.ACTION";
        oldTokenForceOfflineAction = getAppPackage() + ".old.receiver.TOKENID_FORCE.OFFLINE";

        // The URL and category fields are resolved last; their getters read only flag methods, so
        // their position after the actions does not change their values.
        termsOfServiceUrl = getTermsOfServiceUrl();
        privacyPolicyUrl = getPrivacyPolicyUrl();
        downloadUrl = getDownloadUrl();
        supportUrl = getSupportUrl();
        videoSupportUrl = getVideoSupportUrl();
        shopUrl = getShopUrl();
        productCategory = getProductCategory();
    }

}
