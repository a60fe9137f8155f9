/*
 * Holds the invitation home payload: a code, plus invitation and rule lists that each have their
 * own next cursor, and tips. The code and the lists stay null when their keys are missing, while
 * both cursors default to "0".
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.finance.data.entity.Invitation

class InvitationHomeResponse {
    @get:JvmName("getCode")
    @SerializedName("code")
    var code: String? = null
        private set
    @get:JvmName("getInvitations")
    @SerializedName("invitations")
    var invitations: ArrayList<Invitation>? = null
        private set
    /**
     * Unlike the other fields, both cursors keep public setters, so code outside the class can
     * reassign them.
     */
    @get:JvmName("getInvitationsNextCursor")
    @SerializedName("invitations_next_cursor")
    var invitationsNextCursor: String = "0"
    @get:JvmName("getRules")
    @SerializedName("rules")
    var rules: ArrayList<Invitation>? = null
        private set
    @get:JvmName("getRulesNextCursor")
    @SerializedName("rules_next_cursor")
    var rulesNextCursor: String = "0"
    @get:JvmName("getTips")
    @SerializedName("tips")
    var tips: ArrayList<String>? = null
        private set
}
