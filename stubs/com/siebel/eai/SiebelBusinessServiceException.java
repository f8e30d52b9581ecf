// Stand-in for Siebel's class of this name: Siebel is the host and supplies the real one.
package com.siebel.eai;

public class SiebelBusinessServiceException extends Exception
{
	public SiebelBusinessServiceException(String errorCode, String message)
	{
		super(errorCode + ": " + message);
	}
}
