/*
 * Models one chat message. The constructor fixes who sent it, what kind of content it carries and
 * the content itself. The id, time, whether the time is shown, whether a form was committed and
 * the send status are set later through setters. OriginalMessageContent fixes the text, the file
 * list and a recharge record at construction. Its Files keep a fixed local path plus four remote
 * urls, which setUrls replaces together.
 */
package com.t4f.aics.bean;

import java.util.List;

public class Message {
    /**
     * These names match the source strings the chat example posts to the server.
     */
    public enum MessageSource {EXTRA, PLAYER, CUSTOMER_SERVICE}

    /**
     * These names match the type strings the chat example posts, such as PIC, VIDEO and
     * RATING_REQUEST.
     */
    public enum MessageContentType {CHAT_MESSAGE, PIC, VIDEO, FORM, FORM_REQUEST, RATING_REQUEST, RATING_SCORE, CLIENT_APP_LOG_REQUEST, CLIENT_TYPE_LOG_FILE_UPLOAD, PLAYER_RECHARGE_RECORD_FEEDBACK}

    public enum MessageSendStatus {SENT, FAILED, SENDING}

    /**
     * Stays null until setMessageId is called, because the constructor does not set it.
     */
    private String messageId;
    private MessageSource messageSource;
    private MessageContentType contentType;
    private OriginalMessageContent messageContent;
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp;
    private boolean timestampShown;
    private boolean formCommitted;
    /**
     * Stays null until a status is set, so readers must allow for a message with no status.
     */
    private MessageSendStatus sendStatus;

    public Message(MessageSource messageSource, MessageContentType contentType, OriginalMessageContent messageContent) {
        this.messageSource = messageSource;
        this.contentType = contentType;
        this.messageContent = messageContent;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public MessageContentType getContentType() {
        return contentType;
    }

    public OriginalMessageContent getMessageContent() {
        return messageContent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isTimestampShown() {
        return timestampShown;
    }

    public void setTimestampShown(boolean timestampShown) {
        this.timestampShown = timestampShown;
    }

    public boolean isFormCommitted() {
        return formCommitted;
    }

    public void setFormCommitted(boolean formCommitted) {
        this.formCommitted = formCommitted;
    }

    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public static class OriginalMessageContent {
        private final String content;
        private final List<Files> files;
        private final RechargeRecordBean.RecordsList feedRechargeRecord;

        public OriginalMessageContent(String content, List<Files> files, RechargeRecordBean.RecordsList feedRechargeRecord) {
            // The list reference is stored as given, so later changes to the caller's list show
            // through getFiles.
            this.content = content;
            this.files = files;
            this.feedRechargeRecord = feedRechargeRecord;
        }

        public String getContent() {
            return content;
        }

        public List<Files> getFiles() {
            return files;
        }

        public RechargeRecordBean.RecordsList getFeedRechargeRecord() {
            return feedRechargeRecord;
        }

        public static class Files {
            /**
             * This field is final, unlike the four remote urls, which can be replaced later as a
             * group.
             */
            private final String localUrl;
            private String url;
            private String urlCn;
            private String thumbnailUrl;
            private String thumbnailUrlCn;

            public Files(String localUrl, String url, String urlCn, String thumbnailUrl, String thumbnailUrlCn) {
                this.localUrl = localUrl;
                // The constructor goes through setUrls, so both paths assign the four urls the
                // same way.
                setUrls(url, urlCn, thumbnailUrl, thumbnailUrlCn);
            }

            public void setUrls(String url, String urlCn, String thumbnailUrl, String thumbnailUrlCn) {
                this.url = url;
                this.urlCn = urlCn;
                this.thumbnailUrl = thumbnailUrl;
                this.thumbnailUrlCn = thumbnailUrlCn;
            }

            public String getLocalUrl() {
                return localUrl;
            }

            public String getUrl() {
                return url;
            }

            public String getUrlCn() {
                return urlCn;
            }

            public String getThumbnailUrl() {
                return thumbnailUrl;
            }

            public String getThumbnailUrlCn() {
                return thumbnailUrlCn;
            }
        }
    }
}
