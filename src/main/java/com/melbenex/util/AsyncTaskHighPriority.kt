package com.melbenex.util

import android.os.AsyncTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class AsyncTaskHighPriority {
	companion object {
		private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
		private val RATE = 1
		/**
		 * With 4 CPUs this gives 5 core threads and at most 9 threads.
		 */
		private val CORE_POOL_SIZE = CPU_COUNT + 1
		private val MAXIMUM_POOL_SIZE = CPU_COUNT * RATE * 2 + 1
		/**
		 * Idle threads above the core count end after 1 second.
		 */
		private val KEEP_ALIVE = 1L

		private val sThreadFactory = object : ThreadFactory {
			private val mCount = AtomicInteger(1)

			override fun newThread(r: Runnable): Thread {
				return Thread(r, "ThinkAsyncTaskHighPriority #" + mCount.getAndIncrement())
			}
		}

		/**
		 * Threads beyond the core count start only once this 128-slot queue is full; if the queue
		 * and all threads are busy, executeOnExecutor throws RejectedExecutionException.
		 */
		private val sPoolWorkQueue = LinkedBlockingQueue<Runnable>(128)

		private val THREAD_POOL_EXECUTOR = ThreadPoolExecutor(
				CORE_POOL_SIZE,            //核心线程数
				MAXIMUM_POOL_SIZE,            //最大线程数
				KEEP_ALIVE,                //空闲线程被终止前的最大存活时间
				TimeUnit.SECONDS,        //时间单位
				sPoolWorkQueue,            //任务队列
				sThreadFactory                //线程工厂
		)

		/**
		 * 在线程池中执行task
		 *
		 * @param task   需要执行的异步任务，其所有的方法都必须在主线程中调用，不能重复执行
		 * @param params 参数
		 */
		@JvmStatic
		fun <Params, Progress, Result> executeParallel(task: AsyncTask<Params, Progress, Result>?, vararg params: Params): AsyncTask<Params, Progress, Result>? {
			// Must be called on the main thread, once per task; a second execute throws
			// IllegalStateException. A null task is skipped.
			task?.executeOnExecutor(THREAD_POOL_EXECUTOR, *params)
			return task
		}

	}
}
