/*
 * Maps each server call to the endpoint name sent for it, and callers read that name through
 * APIs.getUrl. Each constant keeps its string in url, and resolvedUrl starts as a copy of it,
 * which getUrl returns.
 */
package com.app.bestride.api

object ApiList {



    /**
     * A constant's name and its endpoint can differ: subscriptionPlanList sends
     * getSubscriptionPlanListV2 and getFareDetails sends getFareDetailsV2.
     */
    enum class APIs(val url: String) {
        login("login"),
        register("register"),
        getTermAndPolicy("getTermAndPolicy"),
        getFaq("getFaq"),
        verifyOtp("verifyOtp"),
        resendOTP("resendOTP"),
        forgotPassword("forgotPassword"),
        editProfile("editProfile"),
        verifyMobileAndEmail("verifyMobileAndEmail"),
        changeMobileNumber("changeMobileNumber"),
        changeEmail("changeEmail"),
        changePassword("changePassword"),
        addUserAddress("addUserAddress"),
        deleteUserAddress("deleteUserAddress"),
        getRecentAddress("getRecentAddress"),
        addUserCard("addUserCard"),
        getUserCard("getUserCard"),
        getDefaultUserCard("getDefaultUserCard"),
        setCardAsDefault("setCardAsDefault"),
        removeUserCard("removeUserCard"),
        addUserSearches("addUserSearches"),
        editUserSearches("editUserSearches"),
        getUserAllHistory("getUserAllHistory"),
        getUserProfile("getUserProfile"),
        subscriptionPlanList("getSubscriptionPlanListV2"),
        payment("payment"),
        logout("logout"),
        getFareDetails("getFareDetailsV2");

        // The endpoint name until setResolvedUrl replaces it.
        private var resolvedUrl: String = url

        private fun setResolvedUrl(resolvedUrl: String) {
            this.resolvedUrl = resolvedUrl
        }

        companion object {
            /**
             * Reads resolvedUrl rather than url, so callers get the replacement if setResolvedUrl
             * has run; no base address is joined here.
             */
            fun getUrl(apIs: APIs): String {
               return apIs.resolvedUrl
            }
        }

    }


}
