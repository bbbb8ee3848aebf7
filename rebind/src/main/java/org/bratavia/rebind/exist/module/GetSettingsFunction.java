/*
 * Implements an XQuery function that returns the value of a named setting from SettingsManager as
 * a string, or an empty string when the key is unknown.
 */
package org.bratavia.rebind.exist.module;

import org.apache.log4j.Logger;
import org.bratavia.rebind.general.SettingsManager;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.FunctionParameterSequenceType;
import org.exist.xquery.value.FunctionReturnSequenceType;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

public class GetSettingsFunction extends BasicFunction {
	
	private static final Logger logger = Logger
			.getLogger(GetSettingsFunction.class);
	
	/**
	 * Takes one argument, the setting key, and returns the value as a string for the caller to
	 * cast.
	 */
	public final static FunctionSignature signature =
		new FunctionSignature(
				new QName("getSetting", RebindModule.NAMESPACE_URI, RebindModule.PREFIX),
				"loads the settings for a specific key",
				new SequenceType[] {
					new FunctionParameterSequenceType("key", Type.STRING, Cardinality.EXACTLY_ONE, "The key of the settings to be loaded.")
				},
				new FunctionReturnSequenceType(Type.STRING, Cardinality.EXACTLY_ONE,
			"The String value of the setting, must be casted by the calling instance. Empty string, if setting does not exist.")
	);
	
	public GetSettingsFunction(XQueryContext context) {
		super(context, signature);
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) {
		
		ValueSequence result = new ValueSequence();
		
		// Default for keys that SettingsManager does not have, so a missing setting gives ""
		// rather than an empty sequence.
		String resultString = "";
		
		SettingsManager settingsManager = SettingsManager.getInstance();
		
		try {
			
			String key = args[0].getStringValue();
			
			// hasSetting is checked first so getSetting is asked only for known keys.
			if(settingsManager.hasSetting(key))
				resultString = settingsManager.getSetting(key);
			
			result.add(new StringValue(resultString));
			
		} catch (XPathException e) {
			// If the key cannot be read as a string, the exception is only printed and the
			// sequence is returned empty.
			e.printStackTrace();
		}
		
		return result;
	}

}
