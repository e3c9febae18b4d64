/*
 * Serializable batch of per-org solidify messages that is handed to publish in one go. getMessages
 * returns the live list, so adding through it also changes this batch.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 基础资料使用关系固化消息集合，一次发布的内容。
 */
public class BaseDataSolidifyMessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<BaseDataSolidifyMessage> messages;

    public BaseDataSolidifyMessageDTO(int capacity) {
        // Math.max stops a negative capacity from making the ArrayList constructor throw.
        this.messages = new ArrayList<>(Math.max(capacity, 0));
    }

    public void add(BaseDataSolidifyMessage message) {
        messages.add(message);
    }

    public List<BaseDataSolidifyMessage> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
