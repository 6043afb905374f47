/*
 * Declares one boolean test per predicate operator. Each test runs against the values an
 * implementation captured when it was built, so tierEquals is the only method with an argument. In
 * FloatDeterminating, operators that do not apply to the type throw IllegalOperationException, and
 * bad predicate data throws EvaluatorException.
 */
package com.sysavio.marvin.engine;

public interface IDeterminating {

    public boolean equal() throws IllegalOperationException, EvaluatorException;

    public boolean lessThan() throws IllegalOperationException, EvaluatorException;

    /**
     * In FloatDeterminating, a value that is present but unparsable is not empty.
     */
    public boolean isEmpty() throws IllegalOperationException, EvaluatorException;

    public boolean greaterThanEqual() throws IllegalOperationException, EvaluatorException;

    public boolean lessThanEqual() throws IllegalOperationException, EvaluatorException;

    public boolean greaterThan() throws IllegalOperationException, EvaluatorException;

    public boolean notEqual() throws IllegalOperationException, EvaluatorException;

    public boolean contains() throws IllegalOperationException, EvaluatorException;

    public boolean doesNotContain() throws IllegalOperationException, EvaluatorException;

    public boolean listContains() throws IllegalOperationException, EvaluatorException;

    public boolean doesNotListContain() throws IllegalOperationException, EvaluatorException;

    public boolean notIn() throws IllegalOperationException, EvaluatorException;

    public boolean in() throws IllegalOperationException, EvaluatorException;

    public boolean lengthEquals() throws IllegalOperationException, EvaluatorException;

    public boolean lengthLessThan() throws IllegalOperationException, EvaluatorException;

    public boolean lengthGreaterThan() throws IllegalOperationException, EvaluatorException;

    public boolean regex() throws IllegalOperationException, EvaluatorException;

    public boolean isValidTimeCode() throws IllegalOperationException, EvaluatorException;

    public boolean startsWith() throws IllegalOperationException, EvaluatorException;

    public boolean endsWith() throws IllegalOperationException, EvaluatorException;

    public boolean lessThanToday() throws IllegalOperationException, EvaluatorException;

    public boolean greaterThanToday() throws IllegalOperationException, EvaluatorException;

    public boolean equalToToday() throws IllegalOperationException, EvaluatorException;

    public boolean isNotEmpty() throws IllegalOperationException, EvaluatorException;

    /**
     * Tells whether the captured value could not be parsed; FloatDeterminating considers only the
     * left side here.
     */
    public boolean containsUnparsable() throws IllegalOperationException, EvaluatorException;

    /**
     * tierEquals and validateCategory declare only IllegalOperationException, so an implementation
     * cannot throw the checked EvaluatorException from them.
     */
    public boolean tierEquals(int tier) throws IllegalOperationException;

    public boolean validateCategory() throws IllegalOperationException;

    /**
     * Without the public modifier these three are still public and abstract, like every method of
     * an interface.
     */
    boolean timeEquals() throws IllegalOperationException, EvaluatorException;

    boolean timeLessThan() throws IllegalOperationException, EvaluatorException;

    boolean timeGreaterThan() throws IllegalOperationException, EvaluatorException;
}
