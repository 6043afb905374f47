package com.sysavio.marvin.services;

import java.util.List;

import org.hibernate.dialect.PostgreSQL95Dialect;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * PostgreSQL dialect of the rules database: adds the full-text search function the rule queries
 * use, fts([configuration,] document, text), true when the tsvector document matches the words of
 * text (in the given text-search configuration, else the database's default one).
 */
public class RulesPostgreSQLDialect extends PostgreSQL95Dialect {

    public RulesPostgreSQLDialect() {
        registerFunction("fts", new SQLFunction() {

            @Override
            public boolean hasArguments() {
                return true;
            }

            @Override
            public boolean hasParenthesesIfNoArguments() {
                return true;
            }

            @Override
            public Type getReturnType(Type firstArgumentType, Mapping mapping) {
                return StandardBasicTypes.BOOLEAN;
            }

            @Override
            @SuppressWarnings("rawtypes")
            public String render(Type firstArgumentType, List arguments, SessionFactoryImplementor factory) {
                if (arguments.size() == 2) {
                    return "(" + arguments.get(0) + " @@ plainto_tsquery(" + arguments.get(1) + "))";
                }
                return "(" + arguments.get(1) + " @@ plainto_tsquery(cast(" + arguments.get(0) + " as regconfig), " + arguments.get(2) + "))";
            }
        });
    }
}
