/*
 * Singleton whose worker thread starts when the class is loaded and runs queued Runnables one at a
 * time. Each task is taken from the head of taskQueue, run, and then removed, and the thread waits
 * on the instance monitor while the queue is empty.
 */
package com.zennolor.ap.hebd.ford.cache2;

import java.util.LinkedList;

public class TaskWorker{
	
	public interface Listener {		
	}

	private static TaskWorker instance = new TaskWorker();

	private Listener listener = null;
	private LinkedList<Runnable> taskQueue = new LinkedList<Runnable>();
	private Thread worker = new Thread(new Runnable() {
		@Override
		public void run() {
			while(true) {
				if(taskQueue.isEmpty()) {
					try {
						waitForTask();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(taskQueue.size() > 0) {
					Runnable task = null;
					synchronized (taskQueue) {
						task = taskQueue.get(0);
					}
					// Runs outside the queue lock, and the task stays at the head until it
					// finishes and removeTask drops it.
					task.run();
					removeTask(task);
				}
			}
		}
	});
	
	private TaskWorker(){
		worker.start();
	}

	public static TaskWorker getInstance(){
		return instance;
	}
	
	private synchronized void waitForTask() throws InterruptedException {
		// Resumes only on notify on this instance or an interrupt, which is printed before the
		// loop checks again.
		this.wait();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean removeTask(Runnable runnable) {
		synchronized (taskQueue) {
			return taskQueue.remove(runnable);
		}
	}

}
