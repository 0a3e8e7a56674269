package com.lordara.eam.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MockQueryEngine extends QueryEngine {
    protected List guraData = new LinkedList(); // a mock object's memory

    public Vector queryAnyRM(String sql, Vector args)
    throws CommunicationException, RepositoryException {
        return querySingleRM(sql, args);
    }

    public Vector queryAllRM(String sql, Vector args)
    throws CommunicationException, RepositoryException {
        return querySingleRM(sql, args);
    }

    public Vector queryRMuser(String sql, Vector args, String userid)
    throws CommunicationException, RepositoryException {
        return querySingleRM(sql, args);
    }

    public Vector querySingleRM(String sql, Vector args) throws RepositoryException, CommunicationException {
        Iterator i = guraData.iterator();
        SQLVector sv;
        while(i.hasNext()) {
            sv = (SQLVector)i.next();
            if(sv.sql.equals(sql) && sv.args.equals(args)) {
                // move the matched entry to the end so the next match is tried first
                guraData.remove(sv);
                guraData.add(sv);
                return cloneVectorInVector(sv.ret);
            }
        }
        throw new EmptyResultException(sql + " ** " + args + " is not expected in Mock Object");
    }

    /**
     * Utility method to clone Vector 's in Vector. Here, clone
     * the Vector 's for Mock Object usage of Vector type return value.
     * This prevents modification of return value of Mock Object.
     *
     * @param in source
     * @return a clone of in
     */
    private Vector cloneVectorInVector(Vector in) {
        Vector out = new Vector(in.size());
        Iterator i = in.iterator();
        while(i.hasNext()) {
            out.add(((Vector)i.next()).clone());
        }
        return out;
    }

    /**
     * Add expected values to Mock Object. Once a value is used, it is
     * moved to the end of the list.
     *
     * @param sql The query to add
     * @param args The query argument
     * @param ret One of expected result for that query
     */
    public void addExpectedValue(String sql, Vector args, Vector ret) {
        guraData.add(new SQLVector(sql, args, ret));
    }

    private class SQLVector {
        public String sql;
        public Vector args, ret;

        public SQLVector(String sql, Vector args, Vector ret) {
            this.sql = sql;
            this.args = args;
            this.ret = ret;
        }
    }
}
