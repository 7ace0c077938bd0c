package jp.valnovel.android.hsb.biz;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued IFireTask jobs one at a time on a single consumer thread. The other pool threads
 * only hand tasks into the queue.
 */
public final class FireBiz {
	private ExecutorService mService = null;
	private BlockingQueue<IFireTask> mTaskQueue = null;
	public FireBiz() {
		// Field initializers run before the constructor body, so mConsumer is already set when
		// init() submits it.
		init();
	}

	private void init() {
		// Two threads: one stays busy as the consumer for the pool's lifetime, leaving one for
		// producers, so tasks enter the queue in the order they are sent.
		mService = Executors.newFixedThreadPool(2);
		// Holds at most 20 tasks. When full, put() blocks a pool thread until the consumer takes
		// one.
		mTaskQueue = new LinkedBlockingQueue<FireBiz.IFireTask>(20);
		mService.execute(mConsumer);
	}

	/**
	 * Queues the task from a pool thread, so the caller never blocks. After shutdown the task is
	 * silently dropped. Tasks from separate calls enter the queue in the order sent.
	 */
	public final void sendTask(final IFireTask task) {
		if (mService != null && !mService.isShutdown()) {
			mService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						mTaskQueue.put(task);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
		}
	}
	/**
	 * Queues a task that stops the consumer loop and shuts the pool down. Tasks queued after it
	 * are never handled.
	 */
	public void sendFreeTask(){
		sendTask(new IFireTask() {
			@Override
			public void handle() {
				isHandling = false;
				mService.shutdown();
			}
		});
	}
	private boolean isHandling = false;
	private Runnable mConsumer = new Runnable() {
		@Override
		public void run() {
			// Once the free task clears this flag, the loop exits after that task's handle()
			// returns.
			isHandling = true;
			try {
				while (isHandling) {
					IFireTask task = mTaskQueue.take();
					if (task != null) {
						try {
							task.handle();
						} catch (RuntimeException e) {
							// A failing task does not end the loop; continue with the next one.
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	};

	public interface IFireTask {
		void handle();
	}
}
