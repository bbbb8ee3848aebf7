/*
 * Registers the module's XQuery functions with eXist under the rebind prefix and its namespace
 * URI. Each signature is paired with the class that implements it, and eXist creates an instance
 * of that class when a query calls the signature.
 */
package org.bratavia.rebind.exist.module;

import java.util.List;
import java.util.Map;

import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;

public class RebindModule extends AbstractInternalModule {

    public final static String NAMESPACE_URI = "http://rebind.bratavia.org/code/module";
    /**
     * The prefix returned by getDefaultPrefix and used in the QName of every signature listed
     * below.
     */
    public final static String PREFIX = "rebind";
    public final static String INCLUSION_DATE = "2012-03-16";
    public final static String RELEASED_IN_VERSION = "eXist-2.0";

    /**
     * Four definitions over three classes. Both CorrectionFunctions signatures map to the same
     * class, whose eval then branches on the called name.
     */
    private final static FunctionDef[] functions = {
        new FunctionDef(IsValidXPathFunction.signature, IsValidXPathFunction.class),
        new FunctionDef(GetSettingsFunction.signature, GetSettingsFunction.class),
        new FunctionDef(CorrectionFunctions.signature[0], CorrectionFunctions.class),
        new FunctionDef(CorrectionFunctions.signature[1], CorrectionFunctions.class)
    };

    /**
     * Passes the function table and the configuration parameters to the base class unchanged.
     */
    public RebindModule(Map<String, List<? extends Object>> parameters) {
        super(functions, parameters);
    }

    @Override
    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    @Override
    public String getDefaultPrefix() {
        return PREFIX;
    }

    @Override
    public String getDescription() {
        return "A module for showing good examples of module usage";
    }

    @Override
    public String getReleaseVersion() {
        return RELEASED_IN_VERSION;
    }

    public static String demo() {
        return "hello rebind6 world";
    }

    public static void main(String [] args) {
        System.out.println("hello rebind world");
    }
}
