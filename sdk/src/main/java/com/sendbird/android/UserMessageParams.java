/*
 * Adds the message text to the base send parameters; translation targets and the mention template
 * have no setter here.
 */
package com.sendbird.android;

import java.util.List;

/**
 * A text message to send.
 */
public class UserMessageParams extends BaseMessageParams {
    String message;
    List<String> translationTargetLanguages;
    String mentionedMessageTemplate;

    public UserMessageParams setMessage(String message) {
        this.message = message;
        return this;
    }
}
