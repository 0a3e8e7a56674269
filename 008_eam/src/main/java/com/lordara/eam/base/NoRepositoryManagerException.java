package com.lordara.eam.base;

/**
 * Class for NoRepositoryManagerException which provides to raise an exception
 * when a repository is not connected.
 *
 */
public class NoRepositoryManagerException extends CommunicationException {

	/**
	 * Constructs a new no repository manager exception with 
	 * null as its detail message.
	 */
	public NoRepositoryManagerException() {
		super();
	}

	/** 
	 * Constructs a new no repository manager exception
	 * with the specified detail message.
	 * 
	 * @param msg	The detailed message.
	 */
	public NoRepositoryManagerException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new no repository manager exception with the 
	 * specified detail code and message.
	 * 
	 * @param ecode The error code.
	 * @param msg The detailed message.
	 */
	public NoRepositoryManagerException(int ecode, String msg) {
		super(ecode, msg);
	}
}
