package com.lordara.eam.base;

/**
 * Class for list Exception.
 *
 */
public class ListException extends Exception {
	private Exception cause = this;	

	/**
	 * Constructs a new ListException object with null as its detail
	 * message.  
	 */
	public ListException() {
		super();	
	}

	/**	
	 * Constructs a new ListException object with the specified
	 * detail message.  
	 *
	 * @param msg	a message
	 */
	public ListException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new ListException object with the specified
	 * cause.
	 */
	public ListException(Exception e) {
		this(e.getMessage(), e);
	}
	
	/**
	 * Constructs a new ListException object with the specified 
	 * detail message and cause. 
	 */
	public ListException(String msg, Exception e) {
		super(msg);
		this.cause = e;
	}
	
	/**
	 * Get the Exception cause.
	 *
	 * @return	a cause 
	 */
	public Exception getCauseException() {
		return cause;
	}
}
