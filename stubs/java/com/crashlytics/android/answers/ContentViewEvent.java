// Stand-in for Crashlytics Answers in this project (not the real library).
package com.crashlytics.android.answers;

/** An analytics event: a name, a type and an id. */
public class ContentViewEvent {

    private String name;
    private String type;
    private String id;

    public ContentViewEvent() {
    }

    /** Sets the event's name. */
    public ContentViewEvent putContentName(String name) {
        this.name = name;
        return this;
    }

    /** Sets the event's type. */
    public ContentViewEvent putContentType(String type) {
        this.type = type;
        return this;
    }

    /** Sets the event's id. */
    public ContentViewEvent putContentId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return "event name=" + name + ", type=" + type + ", id=" + id;
    }
}
