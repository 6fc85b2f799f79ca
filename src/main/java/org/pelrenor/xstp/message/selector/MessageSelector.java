package org.pelrenor.xstp.message.selector;

import org.pelrenor.xstp.message.XSTPData;

/**
 * <p/>The MessageSelector class is an implementation for evaluating clients
 * selection requests
 * for receiving subsets of messages.<BR>
 * <BR>
 * XSTP clients can use a message selector to allow a server to filter the
 * messages they receive. The message selector allows a client to specify,
 * as criteria for selection, the message header field references and
 * properties to be used. If a message property or header field references
 * are missing then it is evaluated as null and is never selected. Only
 * messages with properties, whose message selectors match the criteria,
 * will be delivered. Message property values retrieved are automatically
 * promoted to the correct type.<BR>
 * </p>
 * <br> 1. Header field references are restricted to JMSDeliveryMode,
 * JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID, and JMSType.
 * JMSMessageID, JMSCorrelationID, and JMSType values may be null and if
 * so are treated as a NULL value.<BR>
 * </p>
 * <p/><br> 2. Numeric values can only be compared with numeric values <BR>
 * <p/>
 * <br>
 * For e.g. <BR>
 * <blockquote>  <pre>
 * org.apache.xstp.message.selector="JMSType = 'car' AND color =
 * 'red' AND weight > 2500"
 * </pre> </blockquote>  <br>
 * The following keywords must be handled as SQL 92 identifiers:<BR>
 * <br><blockquote>  <pre>NULL TRUE FALSE NOT AND OR BETWEEN LIKE IN IS</blockquote></pre>  <br>
 * The following are defined as basic SQL literals, they correspond to Java primitives:<BR>
 * <BR><blockquote>  <pre>TRUE = java.lang.Boolean FALSE = java.lang.Boolean
 * NULL = null</blockquote></pre> <br>
 */
public class MessageSelector {
    private String _query = null;
    private XSTPData _message = null;

    /**
     * Postfix form of the current query, rebuilt by each successful parse and handed to the
     * evaluator on every selection.
     */
    private java.util.Stack _expressionStack = new java.util.Stack();

    /**
     * Constructs a default message selector
     */
    public MessageSelector() {
    }

    /**
     * Constructs a message selector based on the query string provided.
     *
     * @param query String representing an XSTP selector query
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public MessageSelector(String query) throws MessageSelectorException {
        // Runs the field initializers, leaving the message null and the expression stack empty
        // until setQuery replaces it.
        this();
        setQuery(query);
    }

    /**
     * Constructs a message selector based on the query string and XSTPData provided.
     *
     * @param query String representing an XSTP selector query
     * @param data  XSTPData to perform a selection on
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public MessageSelector(String query, XSTPData data)
            throws MessageSelectorException {
        this();
        setQuery(query);
        setMessage(data);
    }

    /**
     * Evaluate whether the given message matches the query provided
     * message selector
     *
     * @param data  XSTPData to perform a selection on
     * @param query A query to select messages with
     * @return boolean Indicating whether the message is selected or not
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public boolean isMessageSelected(XSTPData data, String query)
            throws MessageSelectorException {
        // Both fields are assigned before the null checks, so they keep the new values even when a
        // check then throws.
        this._query = query;
        this._message = data;

        if (_message == null) {
            throw new MessageSelectorException("Message is not set or is null");
        }

        if (_query == null) {
            throw new MessageSelectorException("Query is not set or is null");
        }

        ParseQuery parser = new ParseQuery();
        ValidateQuery validator = new ValidateQuery();
        PostfixExpression expression = new PostfixExpression();
        java.util.Vector validQuery = new java.util.Vector();

        // Parse, validate, then convert to postfix: the converter only ever sees a token list that
        // validation has accepted, and the stack is replaced only when all three steps succeed.
        try {
            validQuery = parser.parse(_query);
            validator.validate(validQuery);
            _expressionStack = expression.postfix(validQuery);            
        } catch (InvalidSelectorException isexception) {
            throw isexception;
        } catch (Exception exception) {            
            // Any other failure is rethrown as a MessageSelectorException carrying only the
            // original exception's text, not the exception itself.
            throw new MessageSelectorException(String.valueOf(exception));
        }

        // Evaluates against the stack built just above, through the same null checks as the
        // no-argument form.
        return isMessageSelected();
    }

    /**
     * Evaluate whether the given message matches the already set query
     * message selector
     *
     * @param data XSTPData to perform a selection on
     * @return boolean Indicating whether the message is selected or not
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public boolean isMessageSelected(XSTPData data)
            throws MessageSelectorException {
        // A null message is not rejected here; the no-argument evaluation below throws for it.
        this._message = data;
        return isMessageSelected();
    }

    /**
     * Evaluate whether the already set message matches the already set query
     * message selector
     *
     * @return boolean Indicating whether the message is selected or not
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public boolean isMessageSelected()
            throws MessageSelectorException {

        // After the default constructor both the message and the query are null, so evaluation
        // throws until a query and a message have been given.
        if (_message == null) {
            throw new MessageSelectorException("Message is not set");
        }

        if (_query == null) {
            throw new MessageSelectorException("Query is not set");
        }

        EvaluateQuery evaluator = new EvaluateQuery();

        // A new evaluator is made for every call; the selector only supplies the message and the
        // postfix stack.
        return evaluator.evaluateExpression(_message, _expressionStack);
    }

    /**
     * Set the message in the selector (use this method in case
     * no message is set and it is needed to change the message 
     * in the message selector at some point)
     *
     * @param data XSTPData to set in the message selector
     */
    public void setMessage(XSTPData data) {
        this._message = data;
    }

    /**
     * Set the query in the selector (use this method in case
     * no selector query is set and it is needed to change the 
     * selector query at some point)
     *
     * @param query A query string to select messages with
     * @return boolean Indicating whether the query was set or not
     * @throws MessageSelectorException Thrown when either an error occurred during
     *                                  selector query parse or due to an invalid selector operator
     */
    public boolean setQuery(String query)
            throws MessageSelectorException {

        // A null query is stored before it is rejected, so afterwards isQuerySet() returns false.
        this._query = query;

        if (_query == null) {
            throw new MessageSelectorException(
                    "Query is not set or is null");
        }

        ParseQuery parser = new ParseQuery();
        ValidateQuery validator = new ValidateQuery();
        PostfixExpression expression = new PostfixExpression();
        java.util.Vector validQuery = new java.util.Vector();

        // Same pipeline as the two-argument isMessageSelected, so a query accepted here is
        // accepted there too.
        try {
            validQuery = parser.parse(_query);
            validator.validate(validQuery);
            _expressionStack = expression.postfix(validQuery);            
        } catch (InvalidSelectorException isexception) {
            // Passed on unchanged so callers can tell an invalid selector from other parse
            // failures.
            throw isexception;
        } catch (Exception exception) {
            throw new MessageSelectorException(exception.toString());
        }

        // Always true when reached; every failure is reported by an exception instead of a false
        // result.
        return true;
    }

    /**
     * Return the XSTPData for this message selector
     *
     * @return XSTPData
     */
    public XSTPData getMessage() {
        return _message;
    }

    /**
     * Return the query for this message selector
     *
     * @return String
     */
    public String getQuery() {
        return _query;
    }

    /**
     * Is the XSTPData for this message selector set?
     *
     * @return boolean
     */
    public boolean isMessageSet() {

        if (_message == null) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Is the query for this message selector set?
     *
     * @return boolean
     */
    public boolean isQuerySet() {

        if (_query == null) {
            return false;
        } else {
            return true;
        }
    }

}
