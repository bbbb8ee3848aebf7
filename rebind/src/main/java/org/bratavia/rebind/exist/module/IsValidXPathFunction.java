/*
 * Implements an XQuery function that reports whether a string compiles as an XPath expression. It
 * uses the JAXP XPath API rather than eXist's own parser, and the expression is compiled but never
 * evaluated.
 */
package org.bratavia.rebind.exist.module;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.BooleanValue;
import org.exist.xquery.value.FunctionParameterSequenceType;
import org.exist.xquery.value.FunctionReturnSequenceType;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

public class IsValidXPathFunction extends BasicFunction {

	/** The Logger for this class. */
	private static final Logger logger = Logger
			.getLogger(IsValidXPathFunction.class);

	public final static FunctionSignature signature = new FunctionSignature(
			new QName("isvalidxpath", RebindModule.NAMESPACE_URI,
					RebindModule.PREFIX), "checks if an xpath is valid.",
			new SequenceType[] { new FunctionParameterSequenceType("xpath",
					Type.STRING, Cardinality.EXACTLY_ONE,
					"The xpath to be validated.") },
			new FunctionReturnSequenceType(Type.BOOLEAN,
					Cardinality.EXACTLY_ONE,
					"true if the xpath is valid, otherwise false"));

	public IsValidXPathFunction(XQueryContext context) {
		super(context, signature);
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) {

		ValueSequence result = new ValueSequence();

		try {

			// A new factory and XPath object are created on each call through the JAXP default
			// lookup, so the accepted grammar is that of whichever implementation the lookup
			// finds.
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			String xpathString = args[0].getStringValue();
			try {
				// Compiling only checks the syntax; the compiled expression is discarded.
				xpath.compile(xpathString);
				result.add(new BooleanValue(true));
			} catch (XPathExpressionException e) {
				// A compile error yields false rather than an XQuery error.
				result.add(new BooleanValue(false));
			}

		} catch (XPathException e1) {
			// If the argument cannot be read as a string, the result is also false, so every
			// normal return holds exactly one boolean.
			result.add(new BooleanValue(false));
		}

		return result;
	}

}
