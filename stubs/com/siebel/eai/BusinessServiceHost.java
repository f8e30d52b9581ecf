// Stand-in for the Siebel host, for the README's start command: takes METHOD Name=Value ...,
// calls StampService as Siebel does and prints the output properties as Name=Value.
package com.siebel.eai;

import com.siebel.data.SiebelPropertySet;

import ru.zalsavan.siebel.services.StampService;

public class BusinessServiceHost
{
	private static final String[] OUTPUT_NAMES = {"Result", "StampedDocumentPath", "ErrorMessage"};

	public static void main(String[] args) throws SiebelBusinessServiceException
	{
		SiebelPropertySet input = new SiebelPropertySet();

		for (int i = 1; i < args.length; i++)
		{
			int index = args[i].indexOf('=');
			input.setProperty(args[i].substring(0, index), args[i].substring(index + 1));
		}

		SiebelPropertySet output = new SiebelPropertySet();
		new StampService().doInvokeMethod(args[0], input, output);

		for (String name : OUTPUT_NAMES)
		{
			if (output.getProperty(name) != null)
				System.out.println(name + "=" + output.getProperty(name));
		}
	}
}
