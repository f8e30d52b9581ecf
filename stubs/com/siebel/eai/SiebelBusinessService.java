// Stand-in for Siebel's class of this name: Siebel is the host and supplies the real one.
package com.siebel.eai;

import com.siebel.data.SiebelPropertySet;

public abstract class SiebelBusinessService
{
	public abstract void doInvokeMethod(String methodName, SiebelPropertySet input, SiebelPropertySet output) throws SiebelBusinessServiceException;
}
