package com.google.firebase.p;

import com.google.firebase.components.m_2;
import com.google.firebase.components.t;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds its header string from two sets of g_2 entries. The constructor set is formatted once;
 * the e_2 set is formatted again on every call.
 */
public class d implements i_2 {
    private final String a;
    private final e_2 b;

    public static m_2<i_2> b() {
        m_2.b builder = m_2.a(i_2.class);
        builder.b(t.j(g_2.class));
        builder.f( container -> new d(container.b(g_2.class), e_2.a()));
        return builder.d();
    }

    d(Set<g_2> heartBeats, e_2 storage2) {
        // Formatted once here, so a() reuses this string and never rebuilds it.
        this.a = d(heartBeats);
        this.b = storage2;
    }

    @Override
    public String a() {
        // With an empty second set the first string is returned alone, so no stray space is
        // appended.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.a);
        sb.append(" ");
        sb.append(d(this.b.b()));
        return sb.toString();
    }

    /**
     * Each entry becomes b() + "/" + c(), with one space between entries and none after the last.
     * An empty set yields an empty string.
     */
    private static String d(Set<g_2> heartBeats) {
        StringBuilder builder = new StringBuilder();
        Iterator<g_2> it = heartBeats.iterator();
        while (it.hasNext()) {
            g_2 heartBeat = it.next();
            builder.append(heartBeat.b());
            builder.append('/');
            builder.append(heartBeat.c());
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
