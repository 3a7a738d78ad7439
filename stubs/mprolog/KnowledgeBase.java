/*
 * Stand-in for mprolog.KnowledgeBase,
 * the clause store of the Prolog rule engine, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses; the clauses are those of the tuProlog
 * engine behind Engine.
 */
package mprolog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import alice.tuprolog.Int;
import alice.tuprolog.Prolog;
import alice.tuprolog.Struct;
import alice.tuprolog.Var;


/**
 * The clauses of an Engine.
 */
public class KnowledgeBase {

	private Prolog prolog;

	KnowledgeBase(Prolog prolog) {
		this.prolog = prolog;
	}

	/**
	 * Asserts the fact functor(args...) after the clauses there are. Arguments are String (an
	 * atom), Integer or Long. tuProlog keeps its clauses as text: a fact it can't read back (an
	 * atom holding a quote or a line break) is not stored.
	 */
	public void assertFact(String functor, Object... args) {
		alice.tuprolog.Term[] terms = new alice.tuprolog.Term[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			if (a instanceof Integer)
				terms[i] = new Int(((Integer) a).intValue());
			else if (a instanceof Long)
				terms[i] = new alice.tuprolog.Long(((Long) a).longValue());
			else
				terms[i] = new Struct(String.valueOf(a));
		}
		prolog.solve(new Struct("assertz", new Struct(functor, terms)));
	}

	/**
	 * The clause chains of the base, one per predicate in the order the predicates came in; each
	 * element is a Clause (the first of its chain). A fact's term is the fact itself, a rule's the
	 * term Head :- Body.
	 */
	public Enumeration elements() {
		Map chains = new LinkedHashMap();
		for (Iterator it = prolog.getTheory().iterator(prolog); it.hasNext();) {
			Struct clause = (Struct) ((alice.tuprolog.Term) it.next()).getTerm();
			Struct head = clause;
			if (clause.getName().equals(":-") && clause.getArity() == 2)
				head = (Struct) clause.getArg(0).getTerm();
			String key = head.getName() + "/" + head.getArity();
			List chain = (List) chains.get(key);
			if (chain == null) {
				chain = new ArrayList();
				chains.put(key, chain);
			}
			chain.add(toTerm(clause));
		}
		Vector firsts = new Vector();
		for (Iterator it = chains.values().iterator(); it.hasNext();) {
			List chain = (List) it.next();
			Clause c = null;
			for (int i = chain.size() - 1; i >= 0; i--)
				c = new Clause((Term) chain.get(i), c);
			firsts.add(c);
		}
		return firsts.elements();
	}

	/** A tuProlog term as a Term: numbers and unbound variables by their text. */
	private static Term toTerm(alice.tuprolog.Term t) {
		t = t.getTerm();
		if (t instanceof Struct) {
			Struct s = (Struct) t;
			Term[] args = new Term[s.getArity()];
			for (int i = 0; i < args.length; i++)
				args[i] = toTerm(s.getArg(i));
			return new Term(s.getName(), args);
		}
		if (t instanceof Var)
			return new Term(((Var) t).getName(), null);
		return new Term(t.toString(), null);
	}
}
