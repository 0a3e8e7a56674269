/*
 * Parses and evaluates role promotion expressions. set tokenizes the text and runs a syntax-only
 * Evaluation before storing anything, so a bad expression leaves the previous one in place.
 * execute parses the stored tokens again against the user's attribute value ids. It loads the
 * attribute hierarchy from the cache and falls back to an empty one on failure. Evaluation is a
 * recursive descent parser that computes the value in the same pass.
 */
package com.lordara.eam.rbac;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * role 의 승격식. 사용자의 속성값으로 참이면 role 이 승격(부여)된다.
 * <pre>
 *   식     := 항 ( '|' 항 )*
 *   항     := 인자 ( '&amp;' 인자 )*
 *   인자   := '!' 인자 | '(' 식 ')' | 속성값id
 * </pre>
 * 속성값id 는 사용자가 그 값이나 그 아래(트리형 속성의 자손) 값을 가지면 참이다.
 * 예: <code>200000000000000004 &amp; !(200000000000000003 | 200000000000000005)</code>
 */
public class PromotionExpression {
    private static Logger logger = Logger.getLogger(PromotionExpression.class);

    /**
     * Starts empty. Calling execute before any successful set parses an empty list, which raises
     * ParseException, rethrown as IllegalStateException.
     */
    private List tokens = new ArrayList();

    private String expression = "";

    public PromotionExpression() {
    }

    public void set(String expression) throws ParseException {
        List t = tokenize(expression);
        // With null values, has returns false for every id and aht is never touched, so this pass
        // checks only syntax.
        Evaluation check = new Evaluation(t, null, null);
        check.parse();
        this.tokens = t;
        this.expression = expression;
    }

    public boolean execute(Attributes attributes) {
        AttributeHierarchyTable aht;
        try {
            aht = (AttributeHierarchyTable) RBACEntityGetter.ATTRIBUTE_HIERARCHY_TABLE.get(null);
        } catch (RepositoryException re) {
            logger.error("attribute hierarchy is not available", re);
            // With an empty table, isDescendantOrSelf matches a value only against itself, so
            // exact ids still evaluate correctly.
            aht = new AttributeHierarchyTable();
        } catch (CommunicationException ce) {
            logger.error("attribute hierarchy is not available", ce);
            aht = new AttributeHierarchyTable();
        }
        try {
            // A new Evaluation per call keeps the parse position local; the shared token list is
            // only read.
            return new Evaluation(tokens, attributes.getAttributeValueIds(), aht).parse();
        } catch (ParseException pe) {
            // set 에서 이미 검사했다
            throw new IllegalStateException(pe.getMessage());
        }
    }

    /**
     * Operators are single characters, a run of letters or digits forms one id token, and
     * whitespace only separates tokens. Example: "a&!(b|c)" gives [a, &, !, (, b, |, c, )]. Any
     * other character, such as '-' or '_', raises ParseException with its index.
     */
    private static List tokenize(String s) throws ParseException {
        List ret = new ArrayList();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '&' || c == '|' || c == '!' || c == '(' || c == ')') {
                ret.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c)) {
                int start = i;
                while (i < s.length() && Character.isLetterOrDigit(s.charAt(i))) {
                    i++;
                }
                ret.add(s.substring(start, i));
            } else {
                throw new ParseException("unexpected '" + c + "' at " + i + " in [" + s + "]");
            }
        }
        return ret;
    }

    public String toString() {
        return expression;
    }

    /**
     * 토큰을 한 번 읽으며 값을 구한다. values 가 null 이면 문법만 본다.
     */
    private static class Evaluation {
        private final List tokens;
        private final List values;
        private final AttributeHierarchyTable aht;
        private int pos = 0;

        Evaluation(List tokens, List values, AttributeHierarchyTable aht) {
            this.tokens = tokens;
            this.values = values;
            this.aht = aht;
        }

        boolean parse() throws ParseException {
            boolean v = expr();
            // Leftover tokens mean input past a complete expression; for example, "a b" parses a
            // and then fails at b.
            if (pos != tokens.size()) {
                throw new ParseException("unexpected '" + tokens.get(pos) + "' in " + tokens);
            }
            return v;
        }

        private boolean expr() throws ParseException {
            boolean v = term();
            while (pos < tokens.size() && tokens.get(pos).equals("|")) {
                pos++;
                // The right side is parsed before combining. A short-circuiting || would skip its
                // tokens and leave pos wrong. Since term handles &, it binds tighter: a | b & c
                // means a | (b & c).
                boolean w = term();
                v = v || w;
            }
            return v;
        }

        private boolean term() throws ParseException {
            boolean v = factor();
            while (pos < tokens.size() && tokens.get(pos).equals("&")) {
                pos++;
                // Same reason as in expr: factor must consume its tokens even when v is already
                // false.
                boolean w = factor();
                v = v && w;
            }
            return v;
        }

        private boolean factor() throws ParseException {
            if (pos >= tokens.size()) {
                throw new ParseException("unexpected end of " + tokens);
            }
            String t = (String) tokens.get(pos++);
            if (t.equals("!")) {
                // Negation applies to a single factor, so !a & b means (!a) & b.
                return !factor();
            }
            if (t.equals("(")) {
                boolean v = expr();
                if (pos >= tokens.size() || !tokens.get(pos).equals(")")) {
                    throw new ParseException("')' expected in " + tokens);
                }
                pos++;
                return v;
            }
            // An operator where an operand is required is rejected; any other token is taken as an
            // attribute value id.
            if (t.equals("&") || t.equals("|") || t.equals(")")) {
                throw new ParseException("unexpected '" + t + "' in " + tokens);
            }
            return has(t);
        }

        private boolean has(String valueId) {
            if (values == null) {
                return false;
            }
            for (Iterator i = values.iterator(); i.hasNext();) {
                // True if any value the user holds equals valueId or lies below it. The user's
                // value is passed as the descendant and the expression's id as the ancestor.
                if (aht.isDescendantOrSelf((String) i.next(), valueId)) {
                    return true;
                }
            }
            return false;
        }
    }
}
