// Stand-in for Crashlytics Answers in this project (not the real library).
package com.crashlytics.android.a;

/** An analytics event: a name, a type and an id. */
public class m {

    private String name;
    private String type;
    private String id;

    public m() {
    }

    /** Sets the event's name. */
    public m b(String name) {
        this.name = name;
        return this;
    }

    /** Sets the event's type. */
    public m c(String type) {
        this.type = type;
        return this;
    }

    /** Sets the event's id. */
    public m a(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return "event name=" + name + ", type=" + type + ", id=" + id;
    }
}
