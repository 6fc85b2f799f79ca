package org.pelrenor.jndi.lite;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 *  LiteContextFactory is the JNDI SPI implementation of the
 *  LiteContext.
 */
public class LiteContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable environment)
        throws NamingException
    {
        // Each call builds a new context, so each one creates its own connection factories and
        // applies its environment to the system properties again.
        return new LiteContext(environment);
    }
}
