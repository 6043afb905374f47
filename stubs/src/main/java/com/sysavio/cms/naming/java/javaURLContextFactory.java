// Stand-in for the application server's naming: answers the server names the code looks up
// (java:/TransactionManager, java:TransactionManager, ConnectionFactory) from the embedded container.
package com.sysavio.cms.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import org.apache.openejb.OpenEJB;

/**
 * Listed in java.naming.factory.url.pkgs: the container asks it for the names it cannot find
 * itself. Given no name it hands back the container's own java: context.
 */
public class javaURLContextFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        if (name == null) {
            return new org.apache.openejb.core.ivm.naming.java.javaURLContextFactory().getObjectInstance(obj, null, nameCtx,
                    environment);
        }
        String key = name.toString();
        if (key.startsWith("java:")) {
            key = key.substring("java:".length());
        }
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.equals("TransactionManager")) {
            return OpenEJB.getTransactionManager();
        }
        if (key.equals("ConnectionFactory")) {
            return new InitialContext().lookup("openejb:Resource/ConnectionFactory");
        }
        return null;
    }
}
