/*
 * Stand-in for mprolog.Clause,
 * a clause of the Prolog rule engine's knowledge base, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses.
 */
package mprolog;


/**
 * A clause: its head term and the next clause of the same chain.
 */
public class Clause {

	private Term term;
	private Clause next;

	public Clause(Term term, Clause next) {
		this.term = term;
		this.next = next;
	}

	public Term getTerm() {
		return term;
	}

	/**
	 * @return the next clause, or null at the end of the chain
	 */
	public Clause nextClause() {
		return next;
	}
}
