/*
 * Declares the JAX-WS service endpoint interface for an RPC-style SOAP store service with seven
 * operations, each mapped to a WSDL operation name and SOAP action URI. Inputs travel as plain
 * strings. Most operations report a Short result and hand back extra text through Holder
 * out-parameters, which the caller creates and the JAX-WS runtime fills when the call returns.
 * wmlsGetBaseMsg accepts a short, the type the other operations return, and gives back a String.
 * Proxies for this interface are obtained from WMLS.getStoreSoapPort.
 */
package org.talvitro.wsdl._120;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Holder;

/**
 * The namespace must equal the one in the WSDL and in the QNames built by WMLS, or the runtime
 * cannot match this interface to the port type.
 */
@WebService(targetNamespace = "http://www.talvitro.org/wsdl/120", name = "StoreSoapPort")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface StoreSoapPort {

    /**
     * The empty targetNamespace leaves the Result part unqualified. Suppression text, when
     * present, comes back in the SuppMsgOut holder, not in the return value.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_AddToStore",
            action = "http://www.talvitro.org/action/120/Store.WMLS_AddToStore")
    public Short wmlsAddToStore(
            @WebParam(partName = "WMLtypeIn", name = "WMLtypeIn") String wmLtypeIn,
            @WebParam(partName = "XMLin", name = "XMLin") String xmlIn,
            @WebParam(partName = "OptionsIn", name = "OptionsIn") String optionsIn,
            @WebParam(partName = "CapabilitiesIn", name = "CapabilitiesIn") String capabilitiesIn,
            @WebParam(partName = "SuppMsgOut", name = "SuppMsgOut",
                    mode = WebParam.Mode.OUT) Holder<String> suppMsgOut);

    /**
     * Takes QueryIn where the add and update operations take XMLin. Otherwise the part order and
     * names match them.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_DeleteFromStore",
            action = "http://www.talvitro.org/action/120/Store.WMLS_DeleteFromStore")
    public Short wmlsDeleteFromStore(
            @WebParam(partName = "WMLtypeIn", name = "WMLtypeIn") String wmLtypeIn,
            @WebParam(partName = "QueryIn", name = "QueryIn") String queryIn,
            @WebParam(partName = "OptionsIn", name = "OptionsIn") String optionsIn,
            @WebParam(partName = "CapabilitiesIn", name = "CapabilitiesIn") String capabilitiesIn,
            @WebParam(partName = "SuppMsgOut", name = "SuppMsgOut",
                    mode = WebParam.Mode.OUT) Holder<String> suppMsgOut);

    /**
     * The parameter is a primitive short, so a null cannot be passed, while the other operations
     * return a boxed Short.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_GetBaseMsg",
            action = "http://www.talvitro.org/action/120/Store.WMLS_GetBaseMsg")
    public String wmlsGetBaseMsg(
            @WebParam(partName = "ReturnValueIn", name = "ReturnValueIn") short returnValueIn);

    /**
     * Both holders must be non-null Holder objects supplied by the caller. After the call their
     * value fields hold the capabilities text and the supplemental message.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_GetCap", action = "http://www.talvitro.org/action/120/Store.WMLS_GetCap")
    public Short wmlsGetCap(
            @WebParam(partName = "OptionsIn", name = "OptionsIn") String optionsIn,
            @WebParam(partName = "CapabilitiesOut", name = "CapabilitiesOut",
                    mode = WebParam.Mode.OUT) Holder<String> capabilitiesOut,
            @WebParam(partName = "SuppMsgOut", name = "SuppMsgOut",
                    mode = WebParam.Mode.OUT) Holder<String> suppMsgOut);

    /**
     * This is the only operation returning data through two string holders: XMLout carries the
     * result document, and SuppMsgOut carries the message beside the Short result.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_GetFromStore",
            action = "http://www.talvitro.org/action/120/Store.WMLS_GetFromStore")
    public Short wmlsGetFromStore(
            @WebParam(partName = "WMLtypeIn", name = "WMLtypeIn") String wmLtypeIn,
            @WebParam(partName = "QueryIn", name = "QueryIn") String queryIn,
            @WebParam(partName = "OptionsIn", name = "OptionsIn") String optionsIn,
            @WebParam(partName = "CapabilitiesIn", name = "CapabilitiesIn") String capabilitiesIn,
            @WebParam(partName = "XMLout", name = "XMLout", mode = WebParam.Mode.OUT) Holder<String> xmlOut,
            @WebParam(partName = "SuppMsgOut", name = "SuppMsgOut",
                    mode = WebParam.Mode.OUT) Holder<String> suppMsgOut);

    /**
     * Has no input parts, so the request message is an empty operation wrapper.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_GetVersion",
            action = "http://www.talvitro.org/action/120/Store.WMLS_GetVersion")
    public String wmlsGetVersion();

    /**
     * Has the same part names and order as wmlsAddToStore and differs only in operation name and
     * SOAP action.
     */
    @WebResult(name = "Result", targetNamespace = "", partName = "Result")
    @WebMethod(operationName = "WMLS_UpdateInStore",
            action = "http://www.talvitro.org/action/120/Store.WMLS_UpdateInStore")
    public Short wmlsUpdateInStore(
            @WebParam(partName = "WMLtypeIn", name = "WMLtypeIn") String wmLtypeIn,
            @WebParam(partName = "XMLin", name = "XMLin") String xmlIn,
            @WebParam(partName = "OptionsIn", name = "OptionsIn") String optionsIn,
            @WebParam(partName = "CapabilitiesIn", name = "CapabilitiesIn") String capabilitiesIn,
            @WebParam(partName = "SuppMsgOut", name = "SuppMsgOut",
                    mode = WebParam.Mode.OUT) Holder<String> suppMsgOut);
}
