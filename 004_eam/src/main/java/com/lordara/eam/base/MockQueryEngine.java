/*
 * Stands in for a query engine by replaying canned results registered through addExpectedValue.
 * Every query method resolves through querySingleRM, which ignores the choice of repository and
 * the user id.
 */
package com.lordara.eam.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MockQueryEngine extends QueryEngine {

    protected List guraData;

    public MockQueryEngine () {
        guraData = new LinkedList();
    }

    @Override
	public Vector queryAnyRM (String sql, Vector args)
    throws CommunicationException, RepositoryException
    {
        return querySingleRM(sql, args);
    }

    @Override
	public Vector queryAllRM (String sql, Vector args)
    throws CommunicationException, RepositoryException
    {
        return querySingleRM(sql, args);
    }

    @Override
	public Vector queryRMuser (String sql, Vector args, String userid)
    throws CommunicationException, RepositoryException
    {
        return querySingleRM(sql, args);
    }

    @Override
	public Vector querySingleRM (String sql, Vector args)
    throws RepositoryException, CommunicationException
    {
        Iterator i = guraData.iterator();
        while (i.hasNext()) {
            SQLVector sv = (SQLVector) i.next();
            // Matches on equal SQL text and element-wise equal argument vectors, and the first
            // match is moved to the end of the list. Repeated expectations for one query are
            // therefore returned in rotation: results A then B registered give A, B, A.
            if (sv.sql.equals(sql) && sv.args.equals(args)) {
                guraData.remove(sv);
                guraData.add(sv);
                // Returning right after modifying the list keeps the iterator from being advanced
                // again. Each row is cloned into a new outer Vector, so callers cannot alter the
                // stored expectation.
                return cloneVectorInVector (sv.ret);
            }
        }
        throw new EmptyResultException(sql + " ** " + args + " is not expected in Mock Object");
    }

    private Vector cloneVectorInVector (Vector in) {
        Vector out = new Vector(in.size());
        Iterator i = in.iterator();
        while (i.hasNext()) {
            out.add(((Vector)i.next()).clone());
        }
        return out;
    }

    public void addExpectedValue (String sql, Vector args, Vector ret) {
        guraData.add(new SQLVector(sql, args, ret));
    }

    private class SQLVector {
        public String sql;
        public Vector args;
        public Vector ret;

        public SQLVector (String sql, Vector args, Vector ret) {
            this.sql = sql;
            this.args = args;
            this.ret = ret;
        }
    }
}
