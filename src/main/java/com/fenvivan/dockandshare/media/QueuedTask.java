/*
 * Wraps a server action as a task registered in a static map of lists keyed by its callback's
 * source id. A task is added to the map when it is constructed, and execute runs it inline or on
 * an executor chosen from Threads. The run step fails the task with a timeout response if it
 * waited 20000 ms or more before starting, turns thrown exceptions into error responses, records
 * queue and run times, and passes the response to the callback unless the task is cancelled. It
 * then removes itself from the map. cancelQueuedTasks and detachCallbacks walk one source id's
 * list so callers can cancel or silence a whole group.
 */
package com.fenvivan.dockandshare.media;

import android.os.Handler;
import android.os.Looper;

import com.fenvivan.dockandshare.Models.ServerResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

public class QueuedTask
{
	public interface ServerAction
	{
		ServerResponse run();
	}
	
	public static abstract class ResponseCallback
	{
		abstract public void onComplete(ServerResponse resp);
		
		abstract public String getSourceId();
		
		public boolean requestFromActivityUIAction()
		{
			return true;
		}
	}
	
	private ServerAction action = null;
	private ResponseCallback callback = null;
	private String sourceId = null; //just a unique string identifier used to lookup groups of actions that are queued up
	private Future<?> future = null;
	private boolean cancelled = false;
	/**
	 * This field picks the executor in selectExecutor. The priority passed to execute only decides
	 * whether the task runs inline or is submitted.
	 */
	private int priority = PRIORITY_EXECUTE_SERIALLY;
	private Date queuedAt = null;
	private Date startedAt = null;
	
	//Execution modes
	public final static int PRIORITY_EXECUTE_SERIALLY = 1;
	public final static int PRIORITY_EXECUTE_ASYNC = 2;

	public QueuedTask(ServerAction action, ResponseCallback callback, int priority)
	{
		this.action = action;
		
		if(callback != null)
		{
			this.callback = callback;
			this.sourceId = callback.getSourceId();
		}

		//Default source id.
		if(sourceId == null)
			sourceId = "nocallbackid";
		
		this.priority = priority;
		//do the actual enqueuing
		enqueue(sourceId, this);
	}
	
	public QueuedTask(ServerAction action, ResponseCallback callback)
	{
		this(action, callback, PRIORITY_EXECUTE_SERIALLY);
	}
	
	public QueuedTask startAsync()
	{
		return execute(PRIORITY_EXECUTE_ASYNC);
	}

	/** The form most callers use: the same as startAsync(). */
	public QueuedTask execute()
	{
		return startAsync();
	}

	public QueuedTask onStart()
	{
		return startAsync();
	}
	
	public QueuedTask execute(int priority)
	{
		//To demarcate the moment before it started we take this time.
		queuedAt = new Date();

		// For async runs the callback is posted to the main looper; for serial runs it is called
		// on the thread that ran the task.
		final boolean asyncCallback = priority == PRIORITY_EXECUTE_ASYNC;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				startedAt = new Date();
				
				long duration = startedAt.getTime() - queuedAt.getTime();
				ServerResponse serverResponse = null;
				//Fail tasks that waited too long in the queue.
				if(duration >= 20000L)
				{
					serverResponse = new ServerResponse();
					serverResponse.setErrorInfo(new TimeoutException("Exceeded maximum queue time of 20000 ms; queued for "+duration), ServerResponse.ErrorInfo.ERROR_TIMEOUT);
				}
				else if(action != null)
				{
					try
					{
						serverResponse = action.run();
					}
					catch(Exception e)
					{
						serverResponse = new ServerResponse(); 
						serverResponse.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);		
					}
				}
				else
				{
					serverResponse = new ServerResponse(); 
					serverResponse.setErrorInfo(new UnsupportedOperationException("No runnable is defined for this action."), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
				}
				
				//Record timings on the response.
				if(serverResponse!=null)
				{
					serverResponse.durationQueueTime = duration;
					serverResponse.durationRunTime = new Date().getTime() - startedAt.getTime();
				}
				
				// Cancelled tasks and tasks whose callback was detached deliver nothing.
				if(!isCancelled() && callback != null)
				{
					final ServerResponse finalResponse = serverResponse;
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							// Reads the field once, because detachCallback on another thread may
							// null it between the check and the call.
							ResponseCallback localCopy = callback;
							
							if(localCopy != null)
								localCopy.onComplete(finalResponse);
						}
					};
					if(asyncCallback)
						new Handler(Looper.getMainLooper()).post(runnable);
					else
						runnable.run();
				}
				// Removal happens whether or not a callback ran.
				dequeue(sourceId, QueuedTask.this);
			}
		};
		
		// Example: the two-argument constructor sets serial priority, so startAsync submits to the
		// serial executor and still posts the callback to the main thread.
		if(priority == PRIORITY_EXECUTE_ASYNC)
			future = selectExecutor().submit(runnable);
		else
			runnable.run();
		
		return this;
	}
	
	public boolean isCancelled()
	{
		//Check our flag and the future's cancelled state.
		if(!cancelled && future != null)
			cancelled = future.isCancelled();  
		return cancelled;
	}
	
	public void cancel(boolean killCurrentOperation)
	{
		cancelled = true;
		if(future != null)
			future.cancel(killCurrentOperation);
		
		dequeue(sourceId, this);
		// Purging removes cancelled futures from the executor's queue so they are not kept waiting
		// to run.
		selectExecutor().purge();
	}
	
	private static void applyToQueue(String sourceId, boolean nullOutCallback, boolean cancelOperation, boolean interruptCurrentOperation)
	{
		ArrayList<QueuedTask> queue = queuesBySourceId.get(sourceId);
		if(queue != null)
		{
			synchronized(queue)
			{
				Iterator<QueuedTask> iter = queue.iterator();
				while(iter.hasNext())
				{
					QueuedTask item = iter.next();
					if(nullOutCallback)
						item.detachCallback();
					
					if(cancelOperation)
					{
						// Removing through the iterator first makes the dequeue inside cancel find
						// nothing to remove, so the list is not changed behind the iterator.
						iter.remove();
						item.cancel(interruptCurrentOperation);
					}
				}
			}
		}
	}
	
	public static void cancelQueuedTasks(String sourceId, boolean interruptCurrentOperation)
	{
		applyToQueue(sourceId, true, true, interruptCurrentOperation);
	}
	
	public static void detachCallbacks(String sourceId)
	{
		applyToQueue(sourceId, true, false, false);
	}
	
	public static void clearAll()
	{
		// Empties the map without cancelling its tasks, then shuts down the executors through
		// Threads.
		queuesBySourceId.clear();
		Threads.shutdownSerialAndWorker();
	}

	public static void shutdown()
	{
		clearAll();
	}
	
	private void detachCallback()
	{
		callback = null;
	}
	
	
	//Queued tasks grouped by source id
	private static ConcurrentHashMap<String, ArrayList<QueuedTask>> queuesBySourceId = new ConcurrentHashMap<String, ArrayList<QueuedTask>>();
	
	private ThreadPoolExecutor selectExecutor()
	{
		//Serial pool for serial tasks, worker pool otherwise
		return priority == PRIORITY_EXECUTE_SERIALLY ? Threads.getSerialExecutor() : Threads.getWorkerExecutor();
	}
	
	///
	/// Enqueue a task under a source id
	/// @param task task to enqueue
	private void enqueue(String sourceId, QueuedTask task)
	{
		ArrayList<QueuedTask> queue = queuesBySourceId.get(sourceId);
		if(queue==null)
		{
			queue = new ArrayList<QueuedTask>();
			// Another thread may have put a list meanwhile; that one is kept and used
			ArrayList<QueuedTask> existing = queuesBySourceId.putIfAbsent(sourceId, queue);
			if(existing != null)
				queue = existing;
		}
		
		// Each list is locked on itself, matching dequeue and applyToQueue.
		synchronized(queue)
		{
			queue.add(task);
		}
	}
	
	/**
	 * Dequeue a task from a source id
	 * @param task task to remove
	 */
	private void dequeue(String sourceId, QueuedTask task)
	{
		ArrayList<QueuedTask> queue = queuesBySourceId.get(sourceId);
		if(queue != null)
		{
			synchronized(queue)
			{
				queue.remove(task);
			}
		}
	}
}
