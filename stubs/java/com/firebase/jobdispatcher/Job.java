package com.firebase.jobdispatcher;

import android.app.Service;

/**
 * Stand-in for the Firebase JobDispatcher library (not served by any registry): the description of
 * one job, which FirebaseJobDispatcher turns into a JobScheduler JobInfo.
 */
public final class Job {
    /** Lifetimes: the job is dropped on reboot, or kept across reboots. */
    public static final int LIFETIME_UNTIL_NEXT_BOOT = 1;
    public static final int LIFETIME_FOREVER = 2;
    /** Constraint flags, as given to setConstraints. */
    public static final int CONSTRAINT_ON_UNMETERED_NETWORK = 1;
    public static final int CONSTRAINT_ON_ANY_NETWORK = 2;
    public static final int CONSTRAINT_DEVICE_CHARGING = 4;
    public static final int CONSTRAINT_DEVICE_IDLE = 8;

    final Class<? extends Service> service;
    final String tag;
    final int[] constraints;
    final Trigger trigger;
    final int lifetime;
    final boolean recurring;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        constraints = builder.constraints;
        trigger = builder.trigger;
        lifetime = builder.lifetime;
        recurring = builder.recurring;
    }

    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends Service> service;
        private String tag;
        private int[] constraints = new int[0];
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private int lifetime = LIFETIME_UNTIL_NEXT_BOOT;
        private boolean recurring;

        Builder() {
        }

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setConstraints(int[] constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Job build() {
            // Only a missing service or tag is refused, with an IllegalStateException. The
            // library's builder instead checks the whole job through its validator and throws its
            // ValidationException.
            if (service == null || tag == null) {
                throw new IllegalStateException("a job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
