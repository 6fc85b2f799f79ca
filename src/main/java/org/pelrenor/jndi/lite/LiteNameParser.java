package org.pelrenor.jndi.lite;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Name parser of the lite context. Lite contexts have no syntax: a name is one flat component,
 * kept as it is given (for example "queue1@test").
 */
public class LiteNameParser implements NameParser
{
    private static final Properties _syntax = new Properties();

    static {
        // Only the direction is set, so there is no separator and the whole string stays one
        // component.
        _syntax.put("jndi.syntax.direction", "flat");
    }

    public Name parse(String name)
        throws NamingException
    {
        // A new CompoundName is built on each call; the shared Properties are only read.
        return new CompoundName(name, _syntax);
    }
}
