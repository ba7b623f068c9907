package com.zenvitec.mazec.util;

import com.zenvitec.mazec.RACContext;

/**
 * One request to the background handler: the context it is for, who gets the reply, the request's
 * object (replaced by the reply's) and the stroke action time it was sent at. A canceled request
 * is dropped.
 */
public class MessageParam {
    public RACContext racContext;
    public MessageHandler replyTo;
    public Object obj;
    public long msgTime;
    private volatile boolean mCanceled = false;

    public MessageParam(RACContext racContext, MessageHandler replyTo) {
        this(racContext, replyTo, null);
    }

    public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj) {
        this(racContext, replyTo, obj, 0);
    }

    public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj, long msgTime) {
        this.racContext = racContext;
        this.replyTo = replyTo;
        this.obj = obj;
        this.msgTime = msgTime;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * What a recognition-and-conversion context is created for.
     */
    public static class ContextConfig {
        public String lang;
        public int kanjiRecognitionMode;
        public int schoolYear;

        public ContextConfig(String lang) {
            this(lang, 0, 0);
        }

        public ContextConfig(String lang, int kanjiRecognitionMode, int schoolYear) {
            this.lang = lang;
            this.kanjiRecognitionMode = kanjiRecognitionMode;
            this.schoolYear = schoolYear;
        }
    }
}
