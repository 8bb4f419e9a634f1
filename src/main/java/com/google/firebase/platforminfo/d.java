package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds its header string from two sets of LibraryVersion entries. The constructor set is formatted
 * once; the GlobalLibraryVersionRegistrar set is formatted again on every call.
 */
public class d implements UserAgentPublisher {
    private final String a;
    private final GlobalLibraryVersionRegistrar b;

    public static Component<UserAgentPublisher> b() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory( container -> new d(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    d(Set<LibraryVersion> heartBeats, GlobalLibraryVersionRegistrar storage2) {
        // Formatted once here, so getUserAgent() reuses this string and never rebuilds it.
        this.a = d(heartBeats);
        this.b = storage2;
    }

    @Override
    public String getUserAgent() {
        // With an empty second set the first string is returned alone, so no stray space is
        // appended.
        if (this.b.getRegisteredVersions().isEmpty()) {
            return this.a;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.a);
        sb.append(" ");
        sb.append(d(this.b.getRegisteredVersions()));
        return sb.toString();
    }

    /**
     * Each entry becomes getLibraryName() + "/" + getVersion(), with one space between entries and none after the last.
     * An empty set yields an empty string.
     */
    private static String d(Set<LibraryVersion> heartBeats) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> it = heartBeats.iterator();
        while (it.hasNext()) {
            LibraryVersion heartBeat = it.next();
            builder.append(heartBeat.getLibraryName());
            builder.append('/');
            builder.append(heartBeat.getVersion());
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
