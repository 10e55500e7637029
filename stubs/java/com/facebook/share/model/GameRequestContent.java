/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {
    public enum ActionType { SEND, ASKFOR, TURN }

    private final String message;
    private final List<String> recipients;
    private final ActionType actionType;
    private final String objectId;

    private GameRequestContent(Builder b) {
        message = b.message;
        recipients = b.recipients;
        actionType = b.actionType;
        objectId = b.objectId;
    }

    /**
     * Unlike the Facebook SDK's class, which keeps Object's toString, this stub joins action type,
     * recipients, object id and message; GameRequestDialog sends that string.
     */
    @Override
    public String toString() {
        return actionType + " " + recipients + " " + objectId + " " + message;
    }

    public static class Builder {
        private String message;
        private List<String> recipients;
        private ActionType actionType;
        private String objectId;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
