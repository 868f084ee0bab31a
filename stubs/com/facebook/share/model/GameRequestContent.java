// Stand-in for the Facebook SDK's content of the game request dialog.
package com.facebook.share.model;

import android.text.TextUtils;

import java.util.List;

public final class GameRequestContent extends ShareContent<GameRequestContent, GameRequestContent.Builder> {
    /**
     * Each enum has only one value here; the Facebook SDK's Filters and ActionType have more.
     */
    public enum Filters { APP_NON_USERS }

    public enum ActionType { SEND }

    private GameRequestContent(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder setMessage(String message) {
            return put("message", message);
        }

        public Builder setTitle(String title) {
            return put("title", title);
        }

        public Builder setData(String data) {
            return put("data", data);
        }

        public Builder setObjectId(String objectId) {
            return put("object_id", objectId);
        }

        /** No recipients (null) lets the user pick them. */
        public Builder setRecipients(List<String> recipients) {
            return put("to", recipients != null ? TextUtils.join(",", recipients) : null);
        }

        public Builder setFilters(Filters filters) {
            return put("filters", filters.name().toLowerCase());
        }

        public Builder setActionType(ActionType actionType) {
            return put("action_type", actionType.name().toLowerCase());
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
