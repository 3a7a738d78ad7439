/*
 * Stand-in for mprolog.Engine,
 * the Prolog rule engine that MvxStabilizer runs its rules files with, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses.
 */
package mprolog;


/**
 * A Prolog engine with one knowledge base: rules files are consulted into it, facts asserted, and
 * goals run against it.
 */
public class Engine {

	private KnowledgeBase knowledge = new KnowledgeBase();

	public Engine() {
	}

	/**
	 * The knowledge base of this engine (facts, rules and the clauses a goal has asserted).
	 */
	public KnowledgeBase getKnowledge() {
		return knowledge;
	}

	/**
	 * Loads a rules file, found as a class-path resource.
	 */
	public void consult(String resource) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Runs a goal.
	 * @return true when the goal succeeded
	 */
	public boolean setQuery(String goal) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
