/*
 * Relays events to one registered Callback. Item notices pass straight through, while the first,
 * second and third events also cancel the polling inherited from BaseFragment, and the third then
 * resets it as well. Every notify method does nothing while no callback is set, so polling is left
 * untouched until one is registered.
 */
package com.zennolor.ap.hebd.ford.activity;

import java.io.Serializable;

public class ListenerFragment extends BaseFragment {

    private Callback callback = null;

    /**
     * Replaces any earlier listener; passing null silences all later notify calls.
     */
    public void onActionSelected(Callback listener) {
        callback = listener;
    }

    public void notifyItem(NoticeItem item) {
        if (callback != null) {
            callback.onItem(item);
        }
    }

    public void notifyFirst() {
        if (callback != null) {
            callback.onFirst();
            cancelPolling();
        }
    }

    public void notifySecond() {
        if (callback != null) {
            callback.onSecond();
            cancelPolling();
        }
    }

    public void notifyThird() {
        if (callback != null) {
            callback.onThird();
            cancelPolling();
            resetPolling();
        }
    }

    public interface Callback {

        void onThird();

        void onSecond();

        void onFirst();

        void onItem(NoticeItem item);
    }

    /**
     * Plain serializable holder for a notice's title and body, both fixed at construction.
     */
    public static class NoticeItem implements Serializable {

        private String title = null;
        private String body = null;

        public NoticeItem(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
