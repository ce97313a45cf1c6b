package com.zennolor.ap.hebd.ford.ui.utility;

/**
 * 非同期処理をキャンセル可能な Runnable
 * CancellableTask
 */
public class CancellableTask implements Runnable {
    /**
     * cancel() only sets this flag; run() is not stopped, so subclasses must check isCancelled()
     * themselves.
     */
    private volatile boolean cancelled = false;

    /**
     * 実行をキャンセルする
     * Cancel running process
     * 
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * キャンセル状態かどうかを取得する
     * Get cancel state or no
     * 
     * @return isCancelled true: キャンセルされている / false: キャンセルされていない　(true: cancelled / false: not cancelled)
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Does nothing; subclasses supply the work.
     */
    @Override
    public void run() {
        // 引用先クラスでこのメソッドをオーバーライド　
		// (override this method in the reference class)
    }
}
