/*
 * Test decision algorithm that reads fixed outcomes from a JDOM document. Each Right element maps
 * the key "url id" to a Decision built from its result code and rtoa, which defaults to 1. process
 * looks up the request by URL plus user id, or the literal id anonymous for anonymous requests. On
 * a miss it falls back to defaultResult with the request's own TOA. decide bypasses the base
 * class's role collection.
 */
package com.lordara.eam.pde;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 시험용 결정 알고리즘: (url, id) 마다 정해진 결과를 준다.
 * <pre>
 * &lt;SETest&gt;&lt;PDE default-result="1200" ignore="false"&gt;
 *   &lt;Right url="..." id="user 또는 anonymous" result="1100" rtoa="1"/&gt; ...
 * </pre>
 * ignore="true" 이면 decide 가 "ignore" 예외를 던진다.
 */
public class FixedAlgorithm extends DecisionAlgorithm {

    private static Logger logger = Logger.getLogger(FixedAlgorithm.class);

    private static final String ANONYMOUS_ID = "anonymous";

    private final Map rights = new HashMap();

    /**
     * Used when the document has no default-result attribute, and always by the no-argument
     * constructor.
     */
    private int defaultResult = 1200;

    private boolean ignore = false;

    public FixedAlgorithm() {
    }

    public FixedAlgorithm(Document doc) {
        Element pde = doc.getRootElement().getChild("PDE");
        String def = pde.getAttributeValue("default-result");
        if (def != null) {
            defaultResult = Integer.parseInt(def.trim());
        }
        ignore = "true".equalsIgnoreCase(pde.getAttributeValue("ignore"));
        for (Iterator i = pde.getChildren("Right").iterator(); i.hasNext();) {
            Element right = (Element) i.next();
            String rtoa = right.getAttributeValue("rtoa");
            Decision dc = new Decision(Integer.parseInt(right.getAttributeValue("result").trim()),
                rtoa == null ? 1 : Integer.parseInt(rtoa.trim()));
            // Keys join url and id with one space; a later Right with the same url and id replaces
            // an earlier one.
            rights.put(right.getAttributeValue("url") + " " + right.getAttributeValue("id"), dc);
        }
    }

    public Decision decide(Request req, Set roles) {
        if (ignore) {
            throw new IllegalStateException("ignore");
        }
        return process(req, roles);
    }

    public Decision process(Request req, Set roiSet) {
        String id = req.isAnonymous() ? ANONYMOUS_ID : req.getUserID();
        Decision dc = (Decision) rights.get(req.getURL() + " " + id);
        if (dc == null) {
            // Each miss builds a fresh Decision; for example, default 1200 with request TOA 2
            // gives Decision(1200, 2).
            dc = new Decision(defaultResult, req.getTOA());
        }
        logger.debug(req + " -> " + dc);
        return dc;
    }

    public void reset() {
    }

    public void clearAllCache() {
    }
}
