/*
 * Keeps a ring buffer of integer samples for one channel, recomputes its maximum, minimum and mean
 * each time a sample arrives, and notifies listeners when one of those statistics moves far
 * enough. setValue picks one of three update paths by the algo chosen at construction; each stores
 * the sample, then, only if it wins a per-channel try-lock, scans the whole window and walks the
 * listeners. listenerList and thresholdList are parallel: listener k sits at index 2k+1 of
 * getListenerList() and its triple of kind, last reported value and threshold starts at 3k in
 * thresholdList, so every add or remove must touch both.
 */
package valtatix.device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.event.EventListenerList;

import valtatix.util.ValueChangeEvent;
import valtatix.util.ValueChangeListener;

public class ADCChannel {
	/**
	 * Kind tags stored as the first entry of each triple; they are separate from the
	 * Integer.MIN_VALUE and Integer.MAX_VALUE sentinels stored beside them.
	 */
	private static final int MAX_VALUE = 1;
	private static final int MIN_VALUE = 2;
	private static final int AVG_VALUE = 3;
	
	private int windowSize;
	/**
	 * Index of the newest sample; each update advances it before writing, so getValue reads the
	 * last stored sample.
	 */
	private int windowPtr;
	private int[] window;
		
	private int maxValue, minValue, avgValue;
	
	private EventListenerList listenerList;
	private List<Integer> thresholdList;
	/**
	 * Name of the thread holding the try-lock, or null when free.
	 */
	private String listenerLock;

	/**
	 * Selects the update path in setValue; values other than the three constants fall back to
	 * setValueNorm.
	 */
	private int algo = 0;
	public static final int ALGO_NORM = 0;
	public static final int ALGO_ADDSERIAL = 1;
	public static final int ALGO_FILTER1 = 2;
	
	private ScheduledExecutorService dataTimer;
	
	/**
	 * Starts with a one-sample window, so max, min and average all equal the latest sample until
	 * setWindowSize grows it.
	 */
	public ADCChannel(){
		algo = ALGO_NORM;
		windowPtr = 0;
		windowSize = 1;
		window = new int[windowSize];
		for(int i=0;i<windowSize;i++) window[i] = 0; 
		listenerList = new EventListenerList();
		thresholdList = new ArrayList<Integer>();
	}
	
	public ADCChannel(int typeIn){
		algo = typeIn;
		windowPtr = 0;
		windowSize = 1;
		window = new int[windowSize];
		for(int i=0;i<windowSize;i++) window[i] = 0; 
		listenerList = new EventListenerList();
		thresholdList = new ArrayList<Integer>();
	}
	
	/**
	 * The reference starts at Integer.MIN_VALUE; the minimum variant starts at Integer.MAX_VALUE
	 * and the average variant tracks the truncated mean.
	 */
	public void addMaxValueChangeListener(ValueChangeListener l, int threshold){
		listenerList.add(ValueChangeListener.class, l);
		thresholdList.add(MAX_VALUE);
		thresholdList.add(Integer.MIN_VALUE);
		thresholdList.add(threshold);
	}
	
	public void addMinValueChangeListener(ValueChangeListener l, int threshold){
		listenerList.add(ValueChangeListener.class, l);
		thresholdList.add(MIN_VALUE);
		thresholdList.add(Integer.MAX_VALUE);
		thresholdList.add(threshold);
	}
	
	public void addAvgValueChangeListener(ValueChangeListener l, int threshold){
		listenerList.add(ValueChangeListener.class, l);
		thresholdList.add(AVG_VALUE);
		thresholdList.add(Integer.MIN_VALUE);
		thresholdList.add(threshold);
	}
	
	public int getAvgValue(){
		return avgValue;
	}
	
	public int getMaxValue(){
		return maxValue;
	}
	
	public int getMinValue(){
		return minValue;
	}
	
	public int getValue(){
		return window[windowPtr];
	}
	
	/**
	 * Returns the internal array itself: later samples show through, but after setWindowSize it is
	 * a detached old array.
	 */
	public int[] getValues(){
		return window;
	}

	/**
	 * The sample is stored even when another thread holds the try-lock; then statistics and events
	 * are skipped and keep their previous values until a later call wins.
	 */
	protected void setValueNorm(int value){
		windowPtr = (windowPtr+1)%windowSize;
		window[windowPtr] = value;
		if(lockListener()){
			Object [] listeners = listenerList.getListenerList();
			int i, i1, v1, v2;
			long v3;
			// The scan covers every slot regardless of windowPtr. Example: window {3,4,4} gives
			// max 4, min 3, sum 11, and the truncating division gives average 3.
			v1 = window[0];
			v2 = window[0];
			// Kept as a long so the sum of a large window cannot overflow before the division.
			v3 = window[0];
			for(i=1; i<windowSize; i++){
				if(window[i] > v1) v1 = window[i];
				if(window[i] < v2) v2 = window[i];
				v3+=window[i];
			}
			
			maxValue = v1;
			minValue = v2;
			avgValue = (int)(v3/windowSize);
			
			if(listenerList.getListenerCount()>0){
				for (i1=0; 2*i1<listeners.length; i1++) {
					switch(thresholdList.get(3*i1)){
					case MAX_VALUE:
						// Example with threshold 10 and last reported 100: a maximum of 108 stays
						// silent, 112 fires and becomes the new reference, so small drifts add up
						// until they cross the threshold.
						if(Math.abs(maxValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, maxValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,maxValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							// Each event runs on its own new thread, so listeners run concurrently
							// with each other and with later samples, in no fixed order.
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case MIN_VALUE:
						if(Math.abs(minValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, minValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,minValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case AVG_VALUE:
						if( Math.abs(avgValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, avgValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,avgValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					}
				}
			}
			freeListener();
		}
	}

	/**
	 * Same as setValueNorm except each event also carries addSerialNumber; setValue passes true.
	 */
	protected void setValueAddSerial(int value, boolean addSerialNumber){
		windowPtr = (windowPtr+1)%windowSize;
		window[windowPtr] = value;
		if(lockListener()){
			Object [] listeners = listenerList.getListenerList();
			int i, i1, v1, v2;
			long v3;
			v1 = window[0];
			v2 = window[0];
			v3 = window[0];
			for(i=1; i<windowSize; i++){
				if(window[i] > v1) v1 = window[i];
				if(window[i] < v2) v2 = window[i];
				v3+=window[i];
			}
			
			maxValue = v1;
			minValue = v2;
			avgValue = (int)(v3/windowSize);
			
			if(listenerList.getListenerCount()>0){
				for (i1=0; 2*i1<listeners.length; i1++) {
					switch(thresholdList.get(3*i1)){
					case MAX_VALUE:
						if(Math.abs(maxValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, maxValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,maxValue, addSerialNumber);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case MIN_VALUE:
						if(Math.abs(minValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, minValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,minValue, addSerialNumber);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case AVG_VALUE:
						if( Math.abs(avgValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, avgValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,avgValue, addSerialNumber);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					}
				}
			}
			freeListener();
		}
	}
	
	/**
	 * min and avg are computed as in setValueNorm. v1 carries the filtered maximum from one pass to
	 * the next.
	 */
	protected void setValueFilter1(int value){
		windowPtr = (windowPtr+1)%windowSize;
		window[windowPtr] = value;
		if(lockListener()){
			Object [] listeners = listenerList.getListenerList();
			int i, i1, v1, v2;
			long v3;
			v1 = window[0];
			v2 = window[0];
			v3 = window[0];
			for(i=1; i<windowSize; i++){
				try {
					// For the last two indices getMaxWithFilter2 returns v1 unchanged, so those
					// slots never feed the maximum.
					v1 = getMaxWithFilter2(v1, 800, 200, i);
				} catch (Exception e1) {
					System.out.println("Error in filter at " + i);
					System.out.println(e1);
				}
				if(window[i] < v2) v2 = window[i];
				v3+=window[i];
			}
			
			maxValue = v1;
			minValue = v2;
			avgValue = (int)(v3/windowSize);
			
			if(listenerList.getListenerCount()>0){
				for (i1=0; 2*i1<listeners.length; i1++) {
					switch(thresholdList.get(3*i1)){
					case MAX_VALUE:
						if(Math.abs(maxValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, maxValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,maxValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case MIN_VALUE:
						if(Math.abs(minValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, minValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,minValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					case AVG_VALUE:
						if( Math.abs(avgValue - thresholdList.get(3*i1 + 1)) >= thresholdList.get(3*i1 + 2)){
							thresholdList.set(3*i1 + 1, avgValue);
							final ValueChangeEvent evt = new ValueChangeEvent(this,avgValue);
							final ValueChangeListener l = (ValueChangeListener)listeners[2*i1 + 1];
							new Thread(new Runnable(){public void run() {l.valueChanged(evt);}}).start();
						}
						break;
					}
				}
			}
			freeListener();
		}
	}
	
	/**
	 * Slides a four-sample view and returns the second sample of the last position that rose over
	 * its predecessor, or fell from it by more than threshold1 with all four above threshold0; 0
	 * when windowSize is below 4 or nothing matches.
	 */
	protected int getMaxWithFilter1(int threshold0, int threshold1){
		int vMax = 0; 
		int v0, v1, v2, v3;
		boolean cond1;
		
		for(int i=0; i< this.windowSize-3;i++){
			v0 = window[i];
			v1 = window[i+1];
			v2 = window[i+2];
			v3 = window[i+3];

			if(v1 > v0) vMax = v1;
			cond1 = (v0>threshold0 && v1>threshold0 && v2>threshold0 && v3>threshold0);
			if( cond1 && (v0-v1)>threshold1 )
				vMax = v1;
		}
		return vMax;
	}
	
	/**
	 * Raises vMax to window[ith] if larger, then replaces it with window[ith+2] whenever all three
	 * samples exceed threshold0, even if smaller. Example with threshold0 800: vMax 900 and
	 * samples 850, 820, 810 yields 810.
	 */
	protected int getMaxWithFilter2(int v0In, int threshold0, int threshold1, int ith){
		int vMax = v0In;
		int v1, v2, v3;
		boolean cond1;
		
		try {
			if(ith<windowSize-2){
				v1 = window[ith];
				v2 = window[ith+1];
				v3 = window[ith+2];
	
				if (v1>vMax) vMax = v1;
				
				cond1 = (v1>threshold0 && v2>threshold0 && v3>threshold0);
				if(cond1) 
					vMax = v3;
			}
		} catch (Exception e) {
			System.out.println("Error in filter at " + ith);
			System.out.println(e);
		}
		
		return vMax;
	}
	
	protected void setValue(int value){
		switch(algo){
		case ALGO_NORM:
			this.setValueNorm(value);
			break;
		case ALGO_ADDSERIAL:
			this.setValueAddSerial(value, true);
			break;
		case ALGO_FILTER1:
			this.setValueFilter1(value);
			break;
		default:
			this.setValueNorm(value);
		}
	}
	
	private void freeListener() {
		// Releases only when the current thread's name matches the holder.
		if(listenerLock.equals(Thread.currentThread().getName())) listenerLock = null;
	}
	
	/**
	 * Non-blocking: returns false at once when another thread holds it.
	 */
	private synchronized boolean lockListener() {
		if(listenerLock == null){
			listenerLock = Thread.currentThread().getName();
			return true;
		}
		else return false;
	}
	
	/**
	 * Sizes below 1 become 1. Every slot is seeded with the old window[0], not necessarily the
	 * newest sample, and statistics wait for the next sample.
	 */
	public void setWindowSize(int size){
		if(size<1) size = 1;
		int backup = window[0];
		windowSize = size;
		windowPtr = 0;
		window = new int[windowSize];
		for(int i=0;i<windowSize;i++) window[i] =backup; 
	}
	
	public void removeValueChangeListener(ValueChangeListener l){
		while(!lockListener());
		Object [] listeners = listenerList.getListenerList();
		// Walks from the last listener down, the order in which listenerList.remove drops them.
		for (int i=listeners.length/2-1; i>=0; i--) {
			if(listeners[2*i+1] == l){
				// Removes the triple from its highest index down so each removal leaves the lower
				// indices of that triple in place.
				thresholdList.remove(3*i+2);
				thresholdList.remove(3*i+1);
				thresholdList.remove(3*i);
				listenerList.remove(ValueChangeListener.class, l);
			}
		 }
		freeListener();
	}
}
