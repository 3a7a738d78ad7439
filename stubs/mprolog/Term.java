/*
 * Stand-in for mprolog.Term,
 * a term of the Prolog rule engine, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses.
 */
package mprolog;


/**
 * A term: a functor and its arguments (none for an atom or a number).
 */
public class Term {

	private String functor;
	private Term[] args;

	public Term(String functor, Term[] args) {
		this.functor = functor;
		this.args = args == null ? new Term[0] : args;
	}

	public String getfunctor() {
		return functor;
	}

	public int getarity() {
		return args.length;
	}

	/**
	 * @param i 0 for the first argument
	 */
	public Term getarg(int i) {
		return args[i];
	}

	/**
	 * An atom or number as itself, a compound term as functor(arg,...).
	 */
	public String toString() {
		if (args.length == 0) return functor;
		StringBuffer sb = new StringBuffer(functor);
		sb.append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(args[i]);
		}
		sb.append(')');
		return sb.toString();
	}
}
