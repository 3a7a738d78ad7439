/*
 * Stand-in for mprolog.KnowledgeBase,
 * the clause store of the Prolog rule engine, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses.
 */
package mprolog;

import java.util.Enumeration;


/**
 * The clauses of an Engine.
 */
public class KnowledgeBase {

	KnowledgeBase() {
	}

	/**
	 * Asserts the fact functor(args...). Arguments are String, Integer or Long.
	 */
	public void assertFact(String functor, Object... args) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * The clause chains of the base; each element is a Clause (the first of its chain).
	 */
	public Enumeration elements() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
