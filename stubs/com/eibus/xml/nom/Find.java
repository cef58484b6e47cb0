// Stand-in for the host platform's Find: the '<a><b>fChild' path language over nodes.
package com.eibus.xml.nom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for the host platform's Find: a small path language over nodes.
 * <pre>
 * path := ['?'] step*      step := '&lt;' [qname] (attr="v")* '&gt;' | '"lit"' | ['.'] (fChildE | fChild | parent)
 * </pre>
 * A cursor machine: the first tag tests the start node itself ('?': the start node and its descendants);
 * after a tag or literal matched, the next tag or literal tests the children of the match; fChild/fChildE
 * move to the first child (element) and let the next test scan its following siblings; a literal matches a
 * data child with that text and moves onto it; parent moves to the parent, which the next tag tests itself.
 */
public final class Find {
    private Find() {}

    private static final int TAG = 0, LIT = 1, FCHILD = 2, FCHILDE = 3, PARENT = 4;

    private static final class Step {
        final int kind;
        final String name;            // tag qname (null = any element) or literal text
        final List<String[]> attrs;   // tag attribute tests
        Step(int kind, String name, List<String[]> attrs) { this.kind = kind; this.name = name; this.attrs = attrs; }
    }

    private static final class Path {
        boolean anywhere;
        final List<Step> steps = new ArrayList<>();
    }

    /** First child element with that literal qname, else 0. */
    public static int first(int node, String name) { return Node.getElement(node, name); }

    public static int firstMatch(int node, String path) {
        synchronized (NodeImpl.LOCK) {
            NodeImpl start = NodeImpl.get(node);
            if (start == null || path == null) return 0;
            LinkedHashSet<NodeImpl> out = new LinkedHashSet<>();
            run(parse(path), start, out, true);
            return out.isEmpty() ? 0 : NodeImpl.h(out.iterator().next());
        }
    }

    public static int[] match(int node, String path) {
        synchronized (NodeImpl.LOCK) {
            NodeImpl start = NodeImpl.get(node);
            if (start == null || path == null) return new int[0];
            LinkedHashSet<NodeImpl> out = new LinkedHashSet<>();
            run(parse(path), start, out, false);
            int[] r = new int[out.size()];
            int i = 0;
            for (NodeImpl x : out) r[i++] = NodeImpl.h(x);
            return r;
        }
    }

    // ---------------- evaluation ----------------

    private static void run(Path p, NodeImpl start, LinkedHashSet<NodeImpl> out, boolean firstOnly) {
        if (p.steps.isEmpty()) { out.add(start); return; }
        Step s0 = p.steps.get(0);
        if (p.anywhere && (s0.kind == TAG || s0.kind == LIT)) {
            preorder(p, start, out, firstOnly);
        } else {
            eval(p, 0, start, false, false, out, firstOnly);
        }
    }

    private static boolean preorder(Path p, NodeImpl x, LinkedHashSet<NodeImpl> out, boolean firstOnly) {
        if (test(p.steps.get(0), x) && eval(p, 1, x, false, true, out, firstOnly)) return true;
        for (NodeImpl c = x.first; c != null; c = c.next) if (preorder(p, c, out, firstOnly)) return true;
        return false;
    }

    /**
     * Evaluates steps[i..] with cursor c. scan: a test may match c or a following sibling. descend: the
     * previous step matched c, so a following test applies to c's children. Returns true to stop.
     */
    private static boolean eval(Path p, int i, NodeImpl c, boolean scan, boolean descend,
                                LinkedHashSet<NodeImpl> out, boolean firstOnly) {
        if (c == null) return false;
        if (i == p.steps.size()) { out.add(c); return firstOnly; }
        Step s = p.steps.get(i);
        switch (s.kind) {
            case FCHILD: return eval(p, i + 1, c.first, true, false, out, firstOnly);
            case FCHILDE: return eval(p, i + 1, c.firstElement(), true, false, out, firstOnly);
            case PARENT: return eval(p, i + 1, c.parent, false, false, out, firstOnly);
            default:
                if (descend) { c = c.first; scan = true; }
                for (NodeImpl x = c; x != null; x = scan ? x.next : null) {
                    if (test(s, x) && eval(p, i + 1, x, false, true, out, firstOnly)) return true;
                }
                return false;
        }
    }

    private static boolean test(Step s, NodeImpl x) {
        if (s.kind == LIT) {
            return !x.isElement() && (x.text.equals(s.name) || x.text.trim().equals(s.name.trim()));
        }
        if (!x.isElement() || (s.name != null && !s.name.equals(x.name))) return false;
        for (String[] a : s.attrs) if (!a[1].equals(x.attr(a[0]))) return false;
        return true;
    }

    // ---------------- parsing ----------------

    private static Path parse(String path) {
        Path p = new Path();
        int i = 0, n = path.length();
        while (i < n && Character.isWhitespace(path.charAt(i))) i++;
        if (i < n && path.charAt(i) == '?') { p.anywhere = true; i++; }
        while (i < n) {
            char ch = path.charAt(i);
            if (ch == '<') {
                int end = i + 1;
                boolean q = false;
                while (end < n && (q || path.charAt(end) != '>')) { if (path.charAt(end) == '"') q = !q; end++; }
                p.steps.add(tag(path.substring(i + 1, Math.min(end, n))));
                i = end + 1;
            } else if (ch == '"') {
                int end = path.indexOf('"', i + 1);
                if (end < 0) end = n;
                p.steps.add(new Step(LIT, path.substring(i + 1, end), null));
                i = end + 1;
            } else if (path.startsWith("fChildE", i)) {
                p.steps.add(new Step(FCHILDE, null, null)); i += 7;
            } else if (path.startsWith("fChild", i)) {
                p.steps.add(new Step(FCHILD, null, null)); i += 6;
            } else if (path.startsWith("parent", i)) {
                p.steps.add(new Step(PARENT, null, null)); i += 6;
            } else {
                i++; // '.', whitespace and anything unknown are separators
            }
        }
        return p;
    }

    private static Step tag(String body) {
        body = body.trim();
        int i = 0, n = body.length();
        while (i < n && !Character.isWhitespace(body.charAt(i))) i++;
        String name = body.substring(0, i);
        List<String[]> attrs = new ArrayList<>();
        while (i < n) {
            while (i < n && Character.isWhitespace(body.charAt(i))) i++;
            int eq = body.indexOf('=', i);
            if (eq < 0) break;
            String an = body.substring(i, eq).trim();
            int q1 = body.indexOf('"', eq);
            int q2 = q1 < 0 ? -1 : body.indexOf('"', q1 + 1);
            if (q2 < 0) break;
            attrs.add(new String[] {an, body.substring(q1 + 1, q2)});
            i = q2 + 1;
        }
        return new Step(TAG, name.isEmpty() ? null : name, attrs);
    }
}
