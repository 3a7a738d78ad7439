/*
 * Stand-in for mprolog.Engine,
 * the Prolog rule engine that MvxStabilizer runs its rules files with, which can't be had here.
 * Only the members that mvx.os.wm.MvxStabilizer uses; the work is handed on to the tuProlog
 * engine (alice.tuprolog).
 */
package mprolog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alice.tuprolog.Int;
import alice.tuprolog.InvalidTheoryException;
import alice.tuprolog.Prolog;
import alice.tuprolog.Struct;
import alice.tuprolog.Theory;


/**
 * A Prolog engine with one knowledge base: rules files are consulted into it, facts asserted, and
 * goals run against it.
 */
public class Engine {

	private Prolog prolog = new Prolog();

	private KnowledgeBase knowledge = new KnowledgeBase(prolog);

	/** Per rules file, the predicates (Name/Arity) it defined when last consulted. */
	private Map consulted = new HashMap();

	public Engine() {
	}

	/**
	 * The knowledge base of this engine (facts, rules and the clauses a goal has asserted).
	 */
	public KnowledgeBase getKnowledge() {
		return knowledge;
	}

	/**
	 * Loads a rules file, found as a class-path resource. A file consulted again replaces the
	 * predicates it defined before (reconsult); facts asserted meanwhile stay.
	 */
	public void consult(String resource) {
		InputStream in = ClassLoader.getSystemResourceAsStream(resource);
		if (in == null)
			throw new IllegalArgumentException("Rules file not found: " + resource);
		try {
			Theory theory;
			try {
				theory = new Theory(in);
			} finally {
				in.close();
			}
			List old = (List) consulted.remove(resource);
			for (int i = 0; old != null && i < old.size(); i++)
				prolog.solve(new Struct("abolish", (Struct) old.get(i)));
			List defined = new ArrayList();
			List names = new ArrayList();
			for (Iterator it = theory.iterator(prolog); it.hasNext();) {
				Struct clause = (Struct) ((alice.tuprolog.Term) it.next()).getTerm();
				if (clause.getName().equals(":-") && clause.getArity() == 1)
					continue; // a directive
				Struct head = clause;
				if (clause.getName().equals(":-") && clause.getArity() == 2)
					head = (Struct) clause.getArg(0).getTerm();
				String name = head.getName() + "/" + head.getArity();
				if (!names.contains(name)) {
					names.add(name);
					defined.add(new Struct("/", new Struct(head.getName()), new Int(head.getArity())));
				}
			}
			prolog.addTheory(theory);
			consulted.put(resource, defined);
		} catch (IOException e) {
			throw new IllegalArgumentException("Rules file " + resource + " not read: " + e);
		} catch (InvalidTheoryException e) {
			throw new IllegalArgumentException("Rules file " + resource + " invalid at line "
					+ e.line + ": " + e.getMessage());
		}
	}

	/**
	 * Runs a goal.
	 * @return true when the goal succeeded
	 */
	public boolean setQuery(String goal) {
		return prolog.solve(alice.tuprolog.Term.createTerm(goal)).isSuccess();
	}
}
