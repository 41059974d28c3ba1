/*
 * Holds one message: sender, recipient, recipient type, status, type, title, content and two
 * timestamps. equals and hashCode cover every field except status and receiveUtc, so the same
 * message still compares equal before and after those change. PushMessage.Body carries a list of
 * these.
 */
package com.peldebex.cust.sanitation.entity;

public class Message {
    public String fromId;
    public String toId;
    public String rawToId;
    public String toType;
    public String status;
    public long createUtc;
    public int receiveUtc;
    public String type; // 消息类型
    public String title;
    public String content;

    @Override
    public String toString() {
        return "Message{" +
                "fromId='" + fromId + '\'' +
                ", toId='" + toId + '\'' +
                ", rawToId='" + rawToId + '\'' +
                ", toType='" + toType + '\'' +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", receiveUtc=" + receiveUtc +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // Checks createUtc first as a primitive, then seven string fields null-safely; all of them
        // must match.
        return createUtc == message.createUtc
                && (fromId != null ? fromId.equals(message.fromId) : message.fromId == null)
                && (toId != null ? toId.equals(message.toId) : message.toId == null)
                && (rawToId != null ? rawToId.equals(message.rawToId) : message.rawToId == null)
                && (toType != null ? toType.equals(message.toType) : message.toType == null)
                && (type != null ? type.equals(message.type) : message.type == null)
                && (title != null ? title.equals(message.title) : message.title == null)
                && (content != null ? content.equals(message.content) : message.content == null);

    }

    @Override
    public int hashCode() {
        // Covers the same eight fields as equals. createUtc is folded to an int by xoring its high
        // and low 32 bits, so 2^32 + 7 contributes 6.
        int result = fromId != null ? fromId.hashCode() : 0;
        result = 31 * result + (toId != null ? toId.hashCode() : 0);
        result = 31 * result + (rawToId != null ? rawToId.hashCode() : 0);
        result = 31 * result + (toType != null ? toType.hashCode() : 0);
        result = 31 * result + (int) (createUtc ^ (createUtc >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }
}
