/*
 * Base for queued work: each request holds a caller-supplied key and an int priority,
 * PRIORITY_NORMAL (400) unless changed, while subclasses implement run and cancel.
 */
package vn.obvato.android.net;

public abstract class Request implements Runnable {

	
	public static final int PRIORITY_HIGH = 600;
	public static final int PRIORITY_NORMAL = 400;
	public static final int PRIORITY_LOW = 200;
	
	private Object key = null;
	private int priority = Request.PRIORITY_NORMAL;
	
	
	public Request(Object key) {
		this.key = key;
	}
	
	public final Object getKey() {
		return key;
	}
	
	public final int getPriority() {
		return this.priority;
	}
	
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	public abstract void run();
	public abstract void cancel();

}
