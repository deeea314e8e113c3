/*
 * Keeps print jobs in static lists: an id counter, a FIFO queue of at most 10 jobs and a history
 * of at most 15 jobs. Every method that changes these lists synchronizes on PrintManager.class,
 * the same monitor PrintWorker waits on for queued jobs.
 */
package com.elberen.bt.service.bpp;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class PrintManager {
	
	private static final String TAG = "PrintManager"; 

	/**
	 * An 11th queued job is rejected. Adding a 16th history entry first drops the oldest.
	 */
	private static final int MAX_JOBS = 10;
	private static final int MAX_JOB_STATUS = 15;
	
	
	/**
	 * Ids start at the current time in milliseconds and grow by 1 per job.
	 */
	static long mIncrementalJobIndex = System.currentTimeMillis() ;
	
	static LinkedList<PrintJob> mJobHistory = new LinkedList<PrintJob>();
	
	static LinkedList<PrintJob> mQueue = new LinkedList<PrintJob>();
	
	
	static PrintJob createJob(String bluetoothAddress, int serviceMask, int fileFormat, String header, 
			String name, int handle, BipParameters bipParams, BppParameters bppParams, BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb){
		
		long id;
		synchronized (PrintManager.class) {
			id = mIncrementalJobIndex++;
		}
		return new PrintJob(id, bluetoothAddress, 
				serviceMask,fileFormat, header, name, handle, bipParams, bppParams, objectResolver, cb);
	}
	
	/**
	 * Returns false when the queue is full; a rejected job is not added to the history either.
	 */
	static synchronized boolean queueJob(PrintJob job){
		Log.v(TAG,"queueJob(" + job.mJobId + "): current queue size = " + mQueue.size());
		boolean ret= true;
		if(mQueue.size()< MAX_JOBS){
			
			mQueue.add(job);
			
			addJobHistory(job);
			
			// 1: queued
			job.mPrintState = 1;
		}else{
			ret = false;
		}
		
		return ret;
	}
	
	static synchronized PrintJob dequeueJob(){
		Log.v(TAG,"dequeueJob(): current queue size = " + mQueue.size());
		PrintJob job = null;
		if(mQueue.size()>0)
			job = mQueue.remove(0);
		return job;
	}

	
	static synchronized void addJobHistory(PrintJob job){
		if(mJobHistory.size() >= MAX_JOB_STATUS)
			mJobHistory.remove(0);
		mJobHistory.add(job);
	}
	
	/**
	 * Returns the removed job, or null when no history entry has the id.
	 */
	static synchronized PrintJob removeJobHistory(long jobId){
		Iterator<PrintJob> iter = mJobHistory.iterator();
		PrintJob job = null;
		while(iter.hasNext()){
			job = iter.next();
			if(job.mJobId == jobId){
				iter.remove();
				break;
			}
			job = null;
			
		}
		
		return job;
	}
	
	static synchronized void removeAllJobHistory(){
		mJobHistory.clear();
	}
	
	static synchronized PrintJob getJobHistory(long jobId){
		Iterator<PrintJob> iter = mJobHistory.iterator();
		PrintJob job = null;
		while(iter.hasNext()){
			job = iter.next();
			if(job.mJobId == jobId){
				break;
			}
			job = null;
			
		}
		
		return job;
	}
}
